/*
 * Shows one file whose path and kind arrive as intent extras, next to a banner ad. A video plays
 * at once and gets a floating play/pause button, while anything else is decoded as a bitmap into
 * the image view. Playback is started again in onResume.
 */
package com.talretra.cleanerforviber;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class View_content extends AppCompatActivity {


    ImageView imv;
    VideoView vdv;
    AdView mAdView;
    FloatingActionButton pl_pause;

    /**
     * Filled from the launching intent in onCreate; read by both the video and the image branches.
     */
    String filepath="";
    int duration=0;

    /**
     * Set from FilesViewer.FV_IS_VIDEO with a default of false, so a missing flag takes the image
     * branch.
     */
    boolean is_video =false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_content);

        // реклама
        mAdView = findViewById(R.id.vc_adView);
        // взаимодействие с рекламной вью
        AdRequest adRequest = new AdRequest.Builder()
               .build();
        // загрузка запроса
        mAdView.loadAd(adRequest);


        vdv = findViewById(R.id.vc_videoView);
        imv = findViewById(R.id.vc_imageView);
        pl_pause = findViewById(R.id.vc_play);
        filepath = getIntent().getStringExtra(FilesViewer.FV_FILE);
        is_video = getIntent().getBooleanExtra(FilesViewer.FV_IS_VIDEO,false);
        pl_pause.hide();
        // The image is shown by default; the video branch swaps this, using GONE so the hidden
        // image takes no layout space.
        imv.setVisibility(View.VISIBLE);
        vdv.setVisibility(View.INVISIBLE);
        if (is_video) {
            vdv.setVisibility(View.VISIBLE);
            imv.setVisibility(View.GONE);
            // загрузка видео
            vdv.setVideoPath(filepath);
            // кнопка воспроизведения
            {
                pl_pause.show();
                // On completion only the icon turns back to play; the click handler then sees
                // isPlaying false and restarts the video.
                vdv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        pl_pause.setImageResource(android.R.drawable.ic_media_play);
                    }
                });
            }
            vdv.requestFocus(0);
            vdv.start();
            pl_pause.setImageResource(android.R.drawable.ic_media_pause);
            pl_pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle asks the view whether it is playing instead of keeping its own
                    // flag, so the icon follows real playback even after the video ends.
                    if (vdv.isPlaying())
                    {
                        vdv.pause();
                        pl_pause.setImageResource(android.R.drawable.ic_media_play);
                    }
                    else {
                        pl_pause.setImageResource(android.R.drawable.ic_media_pause);
                        vdv.start();
                    }
                }
            });
        }
        else {

            // The placeholder is set first so the view is never empty.
            imv.setImageResource(R.drawable.ic_shortcut_image);
            // decodeFile returns null when the file cannot be decoded; the placeholder then stays.
            Bitmap bitmap=BitmapFactory.decodeFile(filepath);
            if (bitmap != null) imv.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // This runs on every resume, including the first one right after onCreate has already
        // started playback. The button then offers pause again.
        if (is_video) { vdv.start(); pl_pause.setImageResource(android.R.drawable.ic_media_pause); }
    }

}
