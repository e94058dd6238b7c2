/*
 * Builds one grid row per file path with buttons to copy the file into Download/VIBER on external
 * storage, share it, play or open it, and delete it. getView guesses the media type from keywords
 * in the lowercased path and keeps a prepared MediaPlayer per audio position in players. It starts
 * ImageGetter or VideoThumbGetter to load a picture into the row's ImageView off the UI thread.
 * The handlers use the static ctx, mySnackbar and deleted_space of FilesViewer and the static ctx
 * of MainActivity, so those must be set before a row is clicked.
 */
package com.talretra.cleanerforviber;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Labels shown in the rows; fpath holds the matching full paths at the same indices.
     */
    private final String[] gridViewString;
    private final String[] fpath;
    /**
     * The type codes are added once per matching keyword group, so a mixed path sums to 23, 24, 25
     * or 36, values that equal no single code.
     */
    final int T_VIDEO=11;
    final int T_AUDIO=12;
    final int T_IMAGE=13;
    int duration=0;
    // One player per audio row, kept by position, so a row drawn again controls the same player.
    private final MediaPlayer[] players;





    /**
     * fpath and gridViewString must be the same length: getCount uses the labels while players and
     * every handler index fpath.
     */
    public FileAdapter(Context context, String[] fpath, String[] gridViewString) {
        mContext = context;
        this.fpath=fpath;
        this.gridViewString = gridViewString;
        this.players = new MediaPlayer[fpath.length];

    }

    @Override
    public int getCount() {

        return gridViewString.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridViewAndroid;

        // A fresh row is inflated on every call and the recycled view is ignored. Each row
        // therefore gets its own listeners; the MediaPlayer is kept per position.
        gridViewAndroid = layoutInflater.inflate(R.layout.file_item, null);
        FloatingActionButton fd = gridViewAndroid.findViewById(R.id.file_del);
        FloatingActionButton fs = gridViewAndroid.findViewById(R.id.file_save);
        final FloatingActionButton fplay = gridViewAndroid.findViewById(R.id.file_play);
        FloatingActionButton fshare = gridViewAndroid.findViewById(R.id.file_share);
        // Row container; deleting the file fades it instead of removing the row.
        final LinearLayout fl= gridViewAndroid.findViewById(R.id.fl_ll);

        final TextView textViewAndroid = gridViewAndroid.findViewById(R.id.fl_gridview_text);
            final ImageView imageViewAndroid = gridViewAndroid.findViewById(R.id.fl_gridview_image);

            final VideoView videoView = gridViewAndroid.findViewById(R.id.fl_videoView);
            textViewAndroid.setText(gridViewString[position]);
            // indexOf(...) > 0 ignores a keyword at the very start of the path. Example:
            // "/sdcard/music/a.mp3" holds "music" at index 8, so content_type = 12, audio.
            String lowstr_path=fpath[position].toLowerCase();
        // media type from keywords in the path; a path matching several kinds gets no known type
        final int content_type = ((lowstr_path.indexOf("video")>0)||(lowstr_path.indexOf("movies")>0)?1:0)*T_VIDEO
                +((lowstr_path.indexOf("image")>0)||(lowstr_path.indexOf("picture")>0)?1:0)*T_IMAGE
                +((lowstr_path.indexOf("audio")>0)||(lowstr_path.indexOf("music")>0)?1:0)*T_AUDIO;

            // A player is created once for an audio row. It is prepared synchronously on the
            // calling thread. A failure is logged, releases the player and disables play.
            final boolean new_player = T_AUDIO==content_type && players[position]==null;
            if (new_player) players[position]=new MediaPlayer();
            final MediaPlayer mp=players[position];

        try{
            if(new_player){
            mp.setDataSource(fpath[position]);

                // prepare() returns only when the player is ready, and adapters are asked for
                // views on the UI thread.
                mp.prepare();
            }

         } catch( Exception e ) {

                    e.printStackTrace();
                    mp.release();
                    // Clearing the slot makes the next getView for this position create and
                    // prepare a player again; only this inflated row's play button is disabled.
                    players[position]=null;
                    fplay.setEnabled(false);
        }

            // The VideoView is always hidden; videos show only a thumbnail here and are opened
            // through View_content.
            videoView.setVisibility(View.GONE);
            fs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saving needs an existing Download folder on external storage; otherwise the
                    // click does nothing. The result of mkdir is not checked, and copyFile also
                    // creates missing parents.
                    File sddir= new File(Environment.getExternalStorageDirectory(),"Download");
                    if(sddir.exists()){
                    File dw_viber = new File(sddir.getAbsolutePath(),"VIBER");
                    dw_viber.mkdir();
                        try {
                            File tmpfile = new File(fpath[position]);
                            copyFile(tmpfile,new File(dw_viber.getAbsolutePath(),tmpfile.getName()));
                            // The saved-file text goes in as the action label of the shared
                            // Snackbar; tapping it asks for a chooser over ACTION_GET_CONTENT with
                            // the folder path as data.
                            FilesViewer.mySnackbar.setAction("Файл "+tmpfile.getName()+" сохранен в папку Downloads/VIBER ", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                                    Uri uri = Uri.parse( dw_viber.getAbsolutePath() );
                                    i.setDataAndType( uri, "*/*" );
                                    FilesViewer.ctx.startActivity(Intent.createChooser(i, "Open folder"));


                                }
                            });

                            FilesViewer.mySnackbar.show();
                            // rotationXBy is relative, so each save tilts the image another 45
                            // degrees: after two saves it stands at 90 degrees, edge-on.
                            imageViewAndroid.animate().rotationXBy(45).setStartDelay(22);
                        } catch (IOException e) {
                            // A failed copy is only logged; no Snackbar is shown.
                            e.printStackTrace();
                        }
                    }
                }
            });
            fshare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    shareFile(new File(fpath[position]),content_type);
                }
            });
            fplay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only audio rows reach this branch, so mp is non-null here; other types leave
                    // mp null. The icon swap shows the action the next tap will take.
                    if(T_AUDIO==content_type) {
                        if(mp.isPlaying()) {
                            mp.pause();
                            fplay.setImageResource(android.R.drawable.ic_media_play);
                        }
                        else{
                            fplay.setImageResource(android.R.drawable.ic_media_pause);
                            mp.start();
                        }


                    }
                    else{
                        // Non-audio rows, including mixed or unknown types, open View_content with
                        // the path and a video flag computed by the same keyword test as the video
                        // part of content_type.
                        Intent i = new Intent(MainActivity.ctx,View_content.class);
                        i.putExtra(FilesViewer.FV_FILE,fpath[position]);

                        i.putExtra(FilesViewer.FV_IS_VIDEO,(lowstr_path.indexOf("video")>0)||(lowstr_path.indexOf("movies")>0));
                        MainActivity.ctx.startActivity(i);
                    }
                }
            });
            fd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    File f=new File(fpath[position]);
                    // Size is read first because File.length() returns 0 once the file is gone.
                    long size=f.length();
                    if (f.delete()) {
                        fl.animate().alpha(0.1f).setDuration(1000);
                        // The freed bytes add to the static total that FilesViewer returns when
                        // the user backs out.
                        FilesViewer.deleted_space+=size;
                    } else Toast.makeText(FilesViewer.ctx.getApplicationContext(), "Файл "+f.getName()+"  не удалился",   Toast.LENGTH_SHORT).show();
                }
            });

            // Each call starts a new task, since every getView inflates a fresh ImageView; a
            // mixed-type path gets neither thumbnail.
            if(T_IMAGE==content_type) new ImageGetter(imageViewAndroid).execute(fpath[position]);
            if(T_VIDEO==content_type){
                new VideoThumbGetter(imageViewAndroid).execute(fpath[position]);
            }
        if(T_AUDIO==content_type) {
            imageViewAndroid.setImageResource(R.drawable.ic_shortcut_audiotrack);

        }

        return gridViewAndroid;
    }
    /**
     * Creates the destination's parent folders and file if missing, then opens both as channels
     * and transfers source.size() bytes from position 0; FileOutputStream truncates an existing
     * destination first. Both channels are closed in finally after success or failure.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if(!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }

    private void shareFile(File path, int content_type){
        Intent  sharingIntent=new Intent();
        Uri uri=null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

               uri= FileProvider.getUriForFile(FilesViewer.ctx, "com.talretra.cleanerforviber.provider", path);
               sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        }else{
                uri = Uri.fromFile(path);

        }
        sharingIntent.setAction(Intent.ACTION_SEND);
       final String title = " viber file "+path.getName();
        sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        switch (content_type)
        {
            case T_VIDEO:
                sharingIntent.setType("video/*");
                break;
            case T_IMAGE:
                sharingIntent.setType("image/*");
                break;
            case T_AUDIO:
                sharingIntent.setType("audio/*");
                break;
            default:
                sharingIntent.setType("*/*");
        }
        FilesViewer.ctx.startActivity(Intent.createChooser(sharingIntent, "Share File"));
    }
    /**
     * Decodes one image file on a background thread and, back on the UI thread, puts it into the
     * row's ImageView.
     */
    public class ImageGetter extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        public ImageGetter(ImageView v){
            imageView = v;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            try {
                // Decodes the full-size image. OutOfMemoryError is caught, so a too-large image
                // yields null and keeps the default image instead of a crash.
                return BitmapFactory.decodeFile(strings[0]);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) imageView.setImageBitmap(bitmap);
        }
    }
    /**
     * Builds a video thumbnail on a background thread and sets it on the row's ImageView on the UI
     * thread.
     */
    public class VideoThumbGetter extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        public VideoThumbGetter(ImageView v){
            imageView = v;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
                  // MICRO_KIND gives a small thumbnail. A null result for an unreadable video
                  // keeps the default image.
                  return ThumbnailUtils.createVideoThumbnail(strings[0],
            MediaStore.Video.Thumbnails.MICRO_KIND);
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) imageView.setImageBitmap(bitmap);
        }
    }

}
