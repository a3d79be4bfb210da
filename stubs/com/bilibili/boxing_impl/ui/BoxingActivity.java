// Stand-in for the Boxing image picker UI: album grid from MediaStore, returns the chosen media (Boxing.getResult).
package com.bilibili.boxing_impl.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bilibili.boxing.Boxing;
import com.bilibili.boxing.BoxingCrop;
import com.bilibili.boxing.BoxingMediaLoader;
import com.bilibili.boxing.model.config.BoxingConfig;
import com.bilibili.boxing.model.entity.BaseMedia;
import com.bilibili.boxing.model.entity.impl.ImageMedia;

import java.io.File;
import java.util.ArrayList;

public class BoxingActivity extends FragmentActivity {
    /** Result code of a picker closed without a choice; the data carries the caller's extras (callbackId). */
    public static final int RESULT_CANCEL = 4001;
    private static final int REQUEST_CROP = 9087;

    private BoxingConfig mConfig;
    private final ArrayList<ImageMedia> mAll = new ArrayList<>();
    private final ArrayList<BaseMedia> mSelected = new ArrayList<>();
    private CheckBox mOriginal;
    private Button mOk;
    private BaseAdapter mAdapter;
    private int mCell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfig = (BoxingConfig) getIntent().getSerializableExtra(Boxing.EXTRA_CONFIG);
        if (mConfig == null) mConfig = new BoxingConfig(BoxingConfig.Mode.MULTI_IMG);
        setResult(RESULT_CANCEL, new Intent().putExtras(getIntent()));
        mCell = getResources().getDisplayMetrics().widthPixels / 3;

        LinearLayout bar = new LinearLayout(this);
        TextView title = new TextView(this);
        title.setText("相册");
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mOriginal = new CheckBox(this);
        mOriginal.setText("原图");
        bar.addView(mOriginal);
        mOk = new Button(this);
        mOk.setOnClickListener(v -> {
            if (!mSelected.isEmpty()) finishWith(mSelected);
        });
        bar.addView(mOk);

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        mAdapter = new GridAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener((parent, view, position, id) -> onPick(mAll.get(position)));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        loadImages();
        updateOk();
    }

    private void loadImages() {
        String selection = mConfig.isNeedGif() ? null : MediaStore.Images.Media.MIME_TYPE + "!=?";
        String[] args = mConfig.isNeedGif() ? null : new String[]{"image/gif"};
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
        try (Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                selection, args, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            while (c != null && c.moveToNext()) {
                String path = c.getString(1);
                if (path != null) mAll.add(new ImageMedia.Builder(c.getString(0), path).setSize(c.getLong(2)).build());
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void onPick(ImageMedia media) {
        if (mConfig.getMode() == BoxingConfig.Mode.SINGLE_IMG) {
            if (mConfig.getCropOption() != null && BoxingCrop.getInstance().hasCrop()) {
                startCrop(media);
            } else {
                ArrayList<BaseMedia> one = new ArrayList<>();
                one.add(media);
                finishWith(one);
            }
            return;
        }
        if (mSelected.contains(media)) {
            mSelected.remove(media);
        } else if (mSelected.size() < mConfig.getMaxCount()) {
            mSelected.add(media);
        }
        updateOk();
        mAdapter.notifyDataSetChanged();
    }

    private void updateOk() {
        mOk.setText("完成(" + mSelected.size() + "/" + mConfig.getMaxCount() + ")");
    }

    private void finishWith(ArrayList<BaseMedia> medias) {
        Intent data = new Intent().putExtras(getIntent());
        data.putParcelableArrayListExtra(Boxing.EXTRA_RESULT, medias);
        data.putExtra("isOriginal", mOriginal.isChecked());
        setResult(RESULT_OK, data);
        finish();
    }

    private void startCrop(ImageMedia media) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment host = fm.findFragmentByTag("crop");
        if (host == null) {
            host = new CropHost();
            fm.beginTransaction().add(host, "crop").commitNow();
        }
        BoxingCrop.getInstance().onStartCrop(this, host, mConfig.getCropOption(), media.getPath(), REQUEST_CROP);
    }

    void onCropResult(int resultCode, Intent data) {
        Uri uri = BoxingCrop.getInstance().onCropFinish(resultCode, data);
        if (uri == null || uri.getPath() == null) return;
        File file = new File(uri.getPath());
        ArrayList<BaseMedia> one = new ArrayList<>();
        one.add(new ImageMedia.Builder(String.valueOf(file.hashCode()), file.getAbsolutePath()).setSize(file.length()).build());
        finishWith(one);
    }

    /** A view-less fragment that the cropper starts from; it hands the crop result back. */
    public static class CropHost extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_CROP && getActivity() instanceof BoxingActivity) {
                ((BoxingActivity) getActivity()).onCropResult(resultCode, data);
            }
        }
    }

    private class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mAll.size();
        }

        @Override
        public Object getItem(int position) {
            return mAll.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iv = (ImageView) convertView;
            if (iv == null) {
                iv = new ImageView(BoxingActivity.this);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setLayoutParams(new AbsListView.LayoutParams(mCell, mCell));
            }
            ImageMedia media = mAll.get(position);
            iv.setAlpha(mSelected.contains(media) ? 0.4f : 1f);
            BoxingMediaLoader.getInstance().displayThumbnail(iv, media.getPath(), mCell, mCell);
            return iv;
        }
    }
}
