/*
 * Lists the folder named by the SCAN_DIR extra in a grid through FileAdapter, and on back returns
 * deleted_space to the caller under BYTES_COUNT. Its static ctx, mySnackbar and deleted_space are
 * filled here and used by FileAdapter's button handlers, so onCreate must run before any row is
 * used.
 */
package com.talretra.cleanerforviber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class FilesViewer extends AppCompatActivity {


    File fd;
    public static long deleted_space=0;
    String dirpath ="";
    public static Snackbar mySnackbar = null;
    AdView mAdView;
    public static String FV_FILE ="filepath";
    public static String FV_IS_VIDEO ="isvideoorimage";
    public static Context ctx;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_viewer);
        // Made once per onCreate and reused by every row's save handler.
        mySnackbar = Snackbar.make(findViewById(R.id.afl),"msg",Snackbar.LENGTH_LONG);

        GridView file_lst = findViewById(R.id.fl_gv);
        mAdView = findViewById(R.id.adView4);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        FilesViewer.ctx=this;
        Intent i = getIntent();
            // The extra is required: new File(null) throws NullPointerException.
            dirpath = i.getStringExtra(MainActivity.SCAN_DIR);

            fd = new File(dirpath);

        // list() returns null for a missing path, a file or a folder that cannot be read.
        String[] filesList = fd.list();
        if(filesList != null){

            // Worked example: dirpath "/sdcard/d" and name "a.jpg" give "/sdcard/d/a.jpg"; the
            // bare names stay as labels at the same index.
            final String[] fpaths =filesList.clone();
            for(int index=0;index<fpaths.length;index++) {
                fpaths[index] = dirpath+"/"+fpaths[index];

            }

            for(String path:fpaths)Log.d("VBFILES",path);

            file_lst.setAdapter(new FileAdapter(FilesViewer.this,fpaths,filesList));


            file_lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String str_path = fpaths[position].toLowerCase();
                Intent intent = new Intent(FilesViewer.this, View_content.class);
                intent.putExtra(FV_FILE, fpaths[position]);

                // Same keyword test as FileAdapter, so a path with "video" or "movies" past index
                // 0 opens as video.
                intent.putExtra(FV_IS_VIDEO, (str_path.indexOf("video") > 0) || (str_path.indexOf("movies") > 0));
                startActivity(intent);
            }
        });
        }
        else{
            // Reached when list() gave null; the message says the app cannot work without storage
            // access.
            Toast.makeText(this, "Приложение не может работать без доступа к памяти ", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {

        Intent result = new Intent();

        result.putExtra(MainActivity.BYTES_COUNT,deleted_space);
        this.setResult(RESULT_OK, result);
        super.onBackPressed();
    }
}
