// Stand-in for MultiImageSelector's picker screen (me.nereo.multi_image_selector, not served): a
// grid of the device's images (MediaStore, newest first); a tap chooses or unchooses one (at most
// the given count, one at a time returns at once when not multi), "Done" returns the chosen paths
// as an ArrayList<String> under "select_result" with RESULT_OK; back cancels.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Unlike the library's picker, this screen offers no camera entry and no folder list; it shows
 * only a Done button over a three-column grid of all the device's images.
 */
public class MultiImageSelectorActivity extends Activity {
    public final ArrayList<String> images = new ArrayList<>();
    public final ArrayList<String> selected = new ArrayList<>();
    public Button btn_done;
    public GridView grid;
    private int count;
    private boolean multi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        count = getIntent().getIntExtra(MultiImageSelector.EXTRA_COUNT, 9);
        multi = getIntent().getBooleanExtra(MultiImageSelector.EXTRA_MULTI, true);
        ArrayList<String> origin = getIntent().getStringArrayListExtra(MultiImageSelector.EXTRA_ORIGIN);
        if (origin != null) selected.addAll(origin);
        loadImages();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        btn_done = new Button(this);
        grid = new GridView(this);
        grid.setNumColumns(3);
        final Adapter adapter = new Adapter();
        grid.setAdapter(adapter);
        layout.addView(btn_done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (images.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No images");
            layout.addView(empty);
        }
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        updateDone();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
                adapter.notifyDataSetChanged();
            }
        });
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
    }

    /** Paths of the device's images, newest first. */
    private void loadImages() {
        String[] columns = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) images.add(path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    void toggle(String path) {
        if (!multi) {
            selected.clear();
            selected.add(path);
            done();
            return;
        }
        // A tap beyond count is silently ignored here, whereas the library tells the user that the
        // limit has been reached.
        if (!selected.remove(path) && selected.size() < count) selected.add(path);
        updateDone();
    }

    private void updateDone() {
        btn_done.setText("Done (" + selected.size() + "/" + count + ")");
        btn_done.setEnabled(!selected.isEmpty());
    }

    void done() {
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelector.EXTRA_RESULT, new ArrayList<>(selected)));
        finish();
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(MultiImageSelectorActivity.this);
            int side = parent.getWidth() > 0 ? parent.getWidth() / 3 : 240;
            view.setLayoutParams(new GridView.LayoutParams(side, side));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String path = images.get(position);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            Bitmap thumb = BitmapFactory.decodeFile(path, options);
            view.setImageBitmap(thumb);
            boolean chosen = selected.contains(path);
            // A chosen cell is dimmed and framed in red here, where the library marks it with a
            // check indicator.
            view.setAlpha(chosen ? 0.5f : 1f);
            view.setBackgroundColor(chosen ? Color.RED : Color.TRANSPARENT);
            view.setPadding(chosen ? 6 : 0, chosen ? 6 : 0, chosen ? 6 : 0, chosen ? 6 : 0);
            return view;
        }
    }
}
