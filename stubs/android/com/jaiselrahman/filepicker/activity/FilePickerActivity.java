// Stand-in (stubs/android) for the com.jaiselrahman.filepicker.activity library, which no registry serves; see the README.
package com.jaiselrahman.filepicker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jaiselrahman.filepicker.config.Configurations;
import com.jaiselrahman.filepicker.model.MediaFile;

import java.io.File;
import java.util.ArrayList;

/**
 * Stand-in for the filepicker library's screen: lists the phone's images and/or videos, newest
 * first, to tick up to maxSelection of them, or takes a new photo or video when capture is on,
 * and returns the files as MEDIA_FILES (ArrayList of MediaFile).
 */
public class FilePickerActivity extends Activity {
    public static final String CONFIGS = "CONFIGS";
    public static final String MEDIA_FILES = "MEDIA_FILES";

    private Configurations configs;
    private final ArrayList<MediaFile> files = new ArrayList<>();
    private ListView list;
    private Uri captured;
    private int capturedType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configs = getIntent().getParcelableExtra(CONFIGS);
        if (configs == null) {
            configs = new Configurations.Builder().build();
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (configs.maxSelection > 0 && list.getCheckedItemCount() > configs.maxSelection) {
                list.setItemChecked(position, false);
                Toast.makeText(this, "Можно выбрать не больше " + configs.maxSelection, Toast.LENGTH_SHORT).show();
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        if (configs.imageCapture) {
            addButton(buttons, "Фото", () -> capture(false));
        }
        if (configs.videoCapture) {
            addButton(buttons, "Видео", () -> capture(true));
        }
        addButton(buttons, "Готово", () -> {
            ArrayList<MediaFile> picked = new ArrayList<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < files.size(); i++) {
                if (checked.get(i)) {
                    picked.add(files.get(i));
                }
            }
            finishWith(picked);
        });
        root.addView(buttons);
        setContentView(root);
        String[] permissions = Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        if (configs.checkPermission && checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(permissions, 1);
        } else {
            load();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        load();
    }

    private void addButton(LinearLayout buttons, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        buttons.addView(button);
    }

    private void load() {
        files.clear();
        if (configs.showImages) {
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaFile.TYPE_IMAGE, files);
        }
        if (configs.showVideos) {
            query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaFile.TYPE_VIDEO, files);
        }
        ArrayList<String> names = new ArrayList<>();
        for (MediaFile file : files) {
            names.add(new File(file.getPath()).getName());
        }
        // Rows show only the file names, in a plain checked list, unlike the library's picker,
        // which shows the media as a grid of thumbnails.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }

    private void query(Uri uri, int type, ArrayList<MediaFile> into) {
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                type == MediaFile.TYPE_VIDEO ? MediaStore.Video.VideoColumns.DURATION : MediaStore.MediaColumns.SIZE};
        try (Cursor cursor = getContentResolver().query(uri, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) != null && !(configs.skipZeroSizeFiles && cursor.getLong(1) == 0)) {
                    into.add(new MediaFile(cursor.getString(0), type, type == MediaFile.TYPE_VIDEO ? cursor.getLong(2) : 0));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void capture(boolean video) {
        capturedType = video ? MediaFile.TYPE_VIDEO : MediaFile.TYPE_IMAGE;
        captured = getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        startActivityForResult(new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, captured), 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == RESULT_OK && captured != null) {
            ArrayList<MediaFile> shot = new ArrayList<>();
            query(captured, capturedType, shot);
            finishWith(shot);
        }
    }

    private void finishWith(ArrayList<MediaFile> picked) {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(MEDIA_FILES, picked));
        finish();
    }
}
