package com.talretra.cleanerforviber;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Main screen: asks for storage permission, finds the viber/media folder on the known storages,
 * shows one grid cell per media subfolder with its file count and size, and deletes their files
 * after confirmation.
 */
public class MainActivity extends AppCompatActivity {

    // статическая переменная для проброса контекста по функциям
    static Context ctx;

    // переменные для кнопок, вьюшек, реквестов к рекламному серверу
    Button del_b;
    Snackbar mySnackbar;
    TextView tv_busy_percent, tv_busy_size, tv_count_free, tv_count_files, tv_message;
    ProgressBar diagramm;
    AdView mAdView, mAdView2, mAdView3;

    // получаем данные от грид вью
    GridView grf_files;

    // поля размеров и каталогов
    float sp_total, sp_used;
    // коннстанты
    final int PERMISSIONS_REQUEST_WRITE=9;      // код запроса прав
    /**
     * Intent extra key for the absolute path of the folder opened in FilesViewer.
     */
    public static final String SCAN_DIR = "scdir";// куда загружать список инфайлов - см.Filesviewer
    /**
     * Result extra key read in onActivityResult, holding the number of bytes freed as a long.
     */
    public static final String BYTES_COUNT = "bytescount";  // см.filesviewer
    public static final String EXTERNAL_SD_CARD = "externalSdCard";
    public static final String SD_CARD = "sdCard";
    /**
     * Environment variable with colon-separated paths of additional storages, read by
     * getAllStorageLocations.
     */
    private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";
    public static final String VIBER_DIR="viber";
    public static final String VIBER_MEDIA_DIR="media";

    // хранилище
    File viberstore;
    // названия папок медиа viber и их значки
    String viber_list []= null;
    /**
     * Icon ids parallel to viber_list. Index i of viber_list, viber_list_pic and viber_dirs
     * describes the same media subfolder and the same grid position.
     */
    int viber_list_pic[]= null;
    // папки медиа viber
    File [] viber_dirs =null;
    // потенциальная очистка памяти
    float sp_delete_potential =0;
    // фалː первичной загрузки для изменеия текста на кнопке
    boolean first_load=true; // сперва в тру


    /*************************************
     поля для xml грид вью
     **************************************/
    //список файлтайпов и их значков полный
    String[] gridViewString ={"Videos","Images","Audio","Files"};
    int[] gridViewImageId = {R.drawable.ic_shortcut_ondemand_video,R.drawable.ic_shortcut_image,R.drawable.ic_shortcut_audiotrack,R.drawable.ic_shortcut_insert_drive_file};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // привязка процеса по диаграмме
        diagramm = findViewById(R.id.busy_diagram);
        // прокидываем текущий контекст
        ctx=this;
        // функция сноэкбара
        mySnackbar= Snackbar.make(findViewById(R.id.lmain), " ", Snackbar.LENGTH_LONG);
        // подсказка для пользователя
        mySnackbar.setAction("Выберите тип файлов из списка ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        /*************************************************************
         * привязка текстовых полей и кнопки
         ************************************************************/
        // линки (текст) для изменения данных
        tv_busy_percent= findViewById(R.id.t_percent_busy);
        tv_busy_size=findViewById(R.id.t_count_busy);
        tv_count_free=findViewById(R.id.t_count_free);
        tv_count_files=findViewById(R.id.t_count_files);
        // поле вывода
        tv_message=findViewById(R.id.t_message);
        // кнопка очистки
        del_b = findViewById(R.id.button);


        //реклама
        mAdView = findViewById(R.id.m_adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        mAdView2 = findViewById(R.id.m_adView2);
        AdRequest adRequest2 = new AdRequest.Builder()
                .build();
        mAdView2.loadAd(adRequest2);
        // инициализация форм
        tv_message.setVisibility(View.INVISIBLE); // не выводить

        /*******************************************************
         * стартовые значения progressbar
        /*******************************************************/
        diagramm.setProgress(0);
        // Progress runs from 0 to 1000, so one percent is 10 steps. anim_diagramm multiplies the
        // animated percent by 10, so 73 % becomes 730.
        diagramm.setMax(1000);
        /*************************************
         * инициализация грид вью
         *************************************/
        grf_files= findViewById(R.id.grid_filetypes);

        /*************************************************************
         * основанное тело - запрос прав, а после действия
         ************************************************************/
        do_request_permission();
        // If permission was already granted, main_actions has run by this point. Otherwise it runs
        // later from onRequestPermissionsResult.
        mySnackbar.show();

        // -------------------------------------------
        // событие на очистку по нажатию кнопки
        // -------------------------------------------
        del_b.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // тут диалог в контексте
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.titledel));
                builder.setMessage(getString(R.string.msgdel));
                // Deletion runs only from the positive button. The negative one just closes the
                // dialog.
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        del_and_show();
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                });
                // собранный диалог
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

    /*************************************************************************************************************************************************************
                    ПОЛЬЗОВАТЕЛЬСКИЕ ФУНКЦИИ
    /**************************************************************************************************************************************************************/

    /*********************************
     * функция очиски файлов
     *******************************/
    private void del_and_show() {
        // папки ещё не найдены - удалять нечего
        if (viber_dirs != null)
        for (File file_del : viber_dirs) {
            // Only direct children of each media subfolder are deleted. File.delete returns false
            // for a non-empty subdirectory and leaves it in place, and that result is ignored.
            if (file_del != null) if (file_del.exists()) {
                File[] del_files = file_del.listFiles();
                // listFiles() возвращает null, если это не каталог
                if (del_files != null)
                    for (File file_del_name : del_files)
                        file_del_name.delete();
            }
        }
        // проверяем на экзистенс
        float sp_old=sp_used;
        // Space is re-read from the volume holding viberstore after deletion, so the used and free
        // figures already reflect the removed files.
        if (viberstore != null) if (viberstore.exists()) {
            // размер хранилища
            sp_total = viberstore.getTotalSpace();
            // занятое место
            sp_used = sp_total - viberstore.getFreeSpace();
            // перевод в гигабайты
            sp_total=sp_total/1000000000;
            // Decimal gigabytes: 64000000000 bytes become 64.0.
            sp_used=sp_used/1000000000;
            //доступного места
            float sp_free=viberstore.getFreeSpace()/1000000000f;
            // This runs before get_info at the end resets and recounts sp_delete_potential. The
            // message therefore reports the size counted before deletion, which is the amount just
            // cleared.
            refresh_message(); // изменение данных по потенциалу очистки
            AlphaAnimation a1 = new AlphaAnimation(0.01f, 1f);
            a1.setDuration(3000);
            a1.setStartOffset(100);
            a1.setFillAfter(true);
            // The message fades in over 3 s after 100 ms, and fillAfter keeps it fully visible
            // afterwards.
            tv_message.startAnimation(a1);
            show_message(true);
            // A zero total gives 0/0 = NaN, and the int cast turns NaN into 0 %.
            anim_diagramm((int)(sp_used * 100f / sp_total),sp_used,sp_free);  // та же самая анимация с диаграммой
            show_dirs();
            get_info();
        }
    }

    /******************************************
     * условное отображение сообщения (по потенциалу)
     *******************************************/
    private void refresh_message() {
        // The potential is kept as float bytes and truncated to long for formatting.
        String msg=getString(R.string.dofree)+"\n"+info_count_human_readable((long) sp_delete_potential);
        // изменение формы
        tv_message.setText(msg);
    }

    /**************************************************
     * функция отображения сообщений
     **********************************************/
    private void show_message(boolean fade_clear_button) {
        tv_message.setVisibility(View.VISIBLE);
        AlphaAnimation a1 = new AlphaAnimation(1f, 0f);
        a1.setDuration(400);
        a1.setStartOffset(3);
        a1.setFillAfter(true);
        // With true, the clear button fades from opaque to transparent in 400 ms and fillAfter
        // keeps it transparent. The message view is only made visible here.
        if (fade_clear_button) del_b.startAnimation(a1);
    }


    /*****************************************************
     * вызов функции получения разрешений
     *****************************************************/
    private void do_request_permission() {
        // Without the permission the request dialog opens and main_actions waits for
        // onRequestPermissionsResult. With it, main_actions runs at once.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE);
        } else {
            //-вывод представления если все хорошо
           main_actions();
        }
    }



    /*********************************
         * функция для отображения диаграммы
         **********************************/
    void anim_diagramm(int pr, final float usedsize, final float sizefree) {
        // pr is the used share in whole percent, 0 to 100. Each animator counts up from 0 over 3 s
        // after a 300 ms delay, so the bar and the labels move together.
        ValueAnimator anim = ValueAnimator.ofInt(0, pr);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(3000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener( ) {


            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Scaled to the 0 to 1000 range set in onCreate.
                int animProgress = ((Integer)animation.getAnimatedValue()).intValue()*10;
                diagramm.setProgress(animProgress);
            }
        });
        anim.setStartDelay(300);
        anim.start();
        // анимация текста процентов
        anim = ValueAnimator.ofInt(0,pr);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(3000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener( ) {


            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animProgress = (int)animation.getAnimatedValue();
                tv_busy_percent.setText(animProgress+" %");
            }
        });
        anim.setStartDelay(300);
        anim.start();
        //анимация использованного размера (текст обновляется от анимации процентов)
        ValueAnimator anim_used=ValueAnimator.ofFloat(0,usedsize);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(3000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener( ) {


            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // прогресс в процентном выражении
                float animfloat_prg=(animation.getAnimatedFraction()); // 0-1
                // текущее значение с двумя знаками после точки
                float val1=(float) ((int)(usedsize*animfloat_prg*100))/100;
                tv_busy_size.setText(val1 +" "+getString(R.string.gigabytes));
            }
        });
        anim_used.setStartDelay(300);
        anim_used.start();
        //анимаця свабодного размера (текст обновляется от анимации процентов)
        ValueAnimator anim_free=ValueAnimator.ofFloat(0,sizefree);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(3000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener( ) {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // прогресс в процентном выражении
                float animfloat_prg=(animation.getAnimatedFraction()); // 0-1
                // текущее значение с двумя знаками после точки
                float val1=(float) ((int)(sizefree*animfloat_prg*100))/100;
                tv_count_free.setText(val1 +" "+ getString(R.string.gigabytes));
            }
        });
        anim_free.setStartDelay(300);
        anim_free.start();
        //аниция величины файлов
        int pr2=100-pr;
        anim=ValueAnimator.ofInt(0,pr2);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(3000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener( ) {


            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animProgress = (int)animation.getAnimatedValue();
                tv_count_files.setText(animProgress+" %");
            }
        });
        anim.setStartDelay(300);
        anim.start();

    }

    /******************************************************************
     * обработчик запроса на доступ к файлам - при согласии выводим
     ******************************************************************/
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // если все прошо хорошо и вообще я запрашивал доступ
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE:
                // An empty grantResults means the request was interrupted, and it is handled like
                // a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    main_actions();
                }
                else
                {
                    // The snackbar action reopens the permission request, so the user can retry
                    // after refusing.
                    mySnackbar.setAction("Приложение не может работать без доступа к памяти ", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            do_request_permission();
                        }
                    });
                    mySnackbar.show();
                }
        }
    }

    /************************************************
     * ОСНОВНОЕ ТЕЛО ВЫВОДА
     * делм все вычисления и вывод хранилища (в 1 круглн.)
     **********************************************/
    private void main_actions() {
        // получаем данные о папках и файлах
        get_info();
        // если хранилище viber не найдено - берём внешнюю память
        File storage = viberstore;
       // Without a viber folder, the figures come from primary external storage. getTotalSpace and
       // getFreeSpace describe the whole volume holding the path, not the folder's contents.
       if (storage==null) storage=new File(Environment.getExternalStorageDirectory(),"");
        // размер хранилища
        sp_total = storage.getTotalSpace();
        // занятое место
        sp_used = sp_total - storage.getFreeSpace();
        // перевод в гигабайты
        sp_total=sp_total/1000000000;
        sp_used=sp_used/1000000000;
        //доступного места
        float sp_free=storage.getFreeSpace()/1000000000f;

        // Same percent, used and free values as in del_and_show.
        anim_diagramm((int)(sp_used * 100f / sp_total),sp_used,sp_free);
    }


    /**
     * Returns the primary external storage and the storages listed in SECONDARY_STORAGE
     *
     * @return paths to the storages keyed by sdCard, externalSdCard, externalSdCard_1, ...
     */
    public static Map<String, File> getAllStorageLocations() {
        // Keys are SD_CARD for primary storage, then EXTERNAL_SD_CARD, EXTERNAL_SD_CARD_1, and so
        // on.
        Map<String, File> map = new HashMap<String, File>(10);

        map.put(SD_CARD, Environment.getExternalStorageDirectory());

        String rawSecondaryStoragesStr = System.getenv(ENV_SECONDARY_STORAGE);
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // "/a:/b" gives externalSdCard=/a and externalSdCard_1=/b. An unset or empty variable
            // leaves only the primary entry.
            String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(":");
            for (int i=0;i<rawSecondaryStorages.length;i++) {
                String rawSecondaryStoragesPath = rawSecondaryStorages[i];
                map.put(EXTERNAL_SD_CARD + String.format(i == 0 ? "" : "_%d", i), new File(rawSecondaryStoragesPath));
            }
        }

        return map;
    }


    /**************************************************************
     * функция наполнения переменных дисками
     **************************************************************/
    void get_info()
    {
        Map<String,File> hash = getAllStorageLocations();

        // Reset before each scan, so sizes from an earlier scan are not added twice.
        sp_delete_potential=0;
        // выбрали раздел, перебираем директории
        try {
            // HashMap order is unspecified. When several storages contain a viber folder, the last
            // one visited sets viberstore and the arrays.
            for (String key : hash.keySet()){
                Log.d("STORAGE1", key+" - " + hash.get(key));
                File storage_root=hash.get(key);
                // list() returns null for a missing or unreadable directory; that storage is
                // skipped.
                String[] root_list = storage_root.list();
                if (root_list != null)
                for (String name :  root_list){
                    Log.d("STORAGE1", " >>>> "+name);
                    if (name.equals(VIBER_DIR))
                    {
                        viberstore= new File (storage_root.getAbsolutePath(),name);
                        if (!viberstore.exists())viberstore.mkdirs();
                        for (String sdir : viberstore.list())
                            // ищем директорию медиа-файлов viber
                        {
                            Log.d("STORAGE1", " ###  "+sdir);
                            if (VIBER_MEDIA_DIR.equals(sdir))
                            {
                                // подключаемся к директории и выбираем все файлы
                                viberstore= new File (viberstore.getAbsolutePath(),sdir);
                                viber_list=viberstore.list();
                                // One File per entry of media, in list() order, so a grid position
                                // maps directly to viber_dirs.
                                viber_dirs = new File[viber_list.length];
                                int i=0;
                                for (String vl : viber_list)
                                {
                                    viber_dirs[i]=new File (viberstore.getAbsolutePath(),vl);
                                    Log.d("STORAGE1", " +++  "+vl+" dir ex = "+viber_dirs[i].isDirectory() +" "+viber_dirs[i].getPath());
                                    i++;
                                }
                                if (viber_list != null) if (viber_list.length > 0) {
                                    // проекция на доступные виды файлтайпов
                                    viber_list_pic = new int[viber_list.length];
                                    i =0;
                                    for (String vl : viber_list)
                                    {
                                        // Case-insensitive substring match, checked in this order.
                                        // A name containing both "video" and "image" gets the
                                        // video icon, and a name with none of the three words gets
                                        // the file icon.
                                        if (-1 != vl.toLowerCase().indexOf("video")) viber_list_pic[i] = R.drawable.ic_shortcut_ondemand_video;
                                        else if (-1 != vl.toLowerCase().indexOf("image")) viber_list_pic[i] = R.drawable.ic_shortcut_image;
                                        else if (-1 != vl.toLowerCase().indexOf("audio")) viber_list_pic[i] = R.drawable.ic_shortcut_audiotrack;
                                        else viber_list_pic[i] = R.drawable.ic_shortcut_insert_drive_file;
                                        // берем данные для размера по байтам
                                        long sizedir=0;
                                        // Only direct children are summed. A subdirectory adds its
                                        // own File.length, not the size of its contents.
                                        // A plain file lists as null and counts as empty.
                                        File[] dir_files = viber_dirs[i].listFiles();
                                        if (dir_files != null)
                                        for (File lf : dir_files) sizedir+= lf.length();
                                        sp_delete_potential +=sizedir;
                                        // viber_list is overwritten with display text such as
                                        // "name (12)\n3 MB". The raw names survive only in the
                                        // paths of viber_dirs.
                                        viber_list[i]=vl+" ("+(dir_files == null ? 0 : dir_files.length)+")\n"+info_count_human_readable(sizedir);
                                        i++;
                                    }
                                    show_dirs();
                                }
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // если не разу не проводили инициализацию
        if (first_load)
        {
            // The button label is set here only on the first scan. Later updates come through
            // onActivityResult.
            first_load=false;
            refresh_info();
        }
    }

    /*****************************************************
     * функция переинициализации данных
     *********************************************/
    private void refresh_info() {
        // With nothing to delete, the button is made visible and then show_message fades it out,
        // leaving only the not-found message.
        if (sp_delete_potential >0) {
            del_b.setText(getString(R.string.clear) +" ( "+info_count_human_readable((long) (sp_delete_potential))+" )");
        }
        else {
            del_b.setVisibility(View.VISIBLE);
            tv_message.setText(R.string.viber_files_not_found);
            show_message(true);
        }
    }

    /**********************************************
     * основное - функция вывода
     **********************************************/
    void show_dirs(
    )
    {
        // The adapter is rebuilt from the current arrays, so this must run after viber_list and
        // viber_list_pic are filled.
        CustomGridViewActivity adapterview = new CustomGridViewActivity(this, viber_list,viber_list_pic);
        grf_files.setAdapter(adapterview);
        grf_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {

                // запуск нового интента для просмотра файлов выбранной папки
                Intent intent = new Intent(MainActivity.this,FilesViewer.class);
                FilesViewer.deleted_space=0;
                intent.putExtra(SCAN_DIR,viber_dirs[position].getAbsolutePath());
                // Request code 1 is the only one onActivityResult handles.
                startActivityForResult(intent,1); // код 1 - удаление файлов
            }

        });
    }


    /***************************************************************************
     * результат после удаленния в выводе
     * @param requestCode - произошло удаление
     * @param resultCode - ok
     * @param data - интент
     ***************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // если удаленние
        if ((resultCode == RESULT_OK && requestCode == 1)) {
            // сколько байт освобождено
            double cnt_byte_file = data.getLongExtra(BYTES_COUNT,0);
            // The freed bytes (0 if the extra is absent) are subtracted and the result is clamped
            // at 0. Once nothing is left to delete, refresh_info shows the not-found message.
            sp_delete_potential -=cnt_byte_file;
            if (sp_delete_potential <0) sp_delete_potential=0;

            refresh_message();
            // и в самом начале тоже обновление данных
            refresh_info();
            // main_actions rescans the folders and re-reads volume space.
            main_actions();
        }

    }

    /*************************************************************
     * Преобразование количества байт в текст
     ************************************************************/
    String info_count_human_readable(long value)
    {
        String dt;
        // Decimal units with integer division: 1500 gives 1 kB and 2500000 gives 2 MB.
        if (value < 1000) dt=value+" "+ getString(R.string.bytes);
        else if (value < 1000000) dt= value/1000+" "+ getString(R.string.kilobytes);
        else if (value < 1000000000) dt= value/1000000+" "+ getString(R.string.megabytes);
        else // гигабайты
        { float f= value /1000000000f;
            // 12345678901 bytes give "12.345679", which is cut to "12.34".
            dt=String.valueOf(f); // инфо
            // вычисляем вблзи ли запятая
            int k = (int) f;
            // если после точки больше 3 знаков - оставляем 2
            if (dt.length()>4+(String.valueOf(k)).length()+1)dt=dt.substring(0,4+(String.valueOf(k)).length()-1);
            dt +=" "+getString(R.string.gigabytes);}
        return dt;
    }


}
