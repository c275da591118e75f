/*
 * Image-picker list that shows one cell per picked image plus a trailing empty cell. A cell can
 * pick through the stored launcher (multi), through a camera-or-gallery dialog (single), or be
 * removed (top). A pick records the cell index in position, and the results come back through the
 * launcher or the activity's result handling, not through this class. Outside code then calls
 * refresh() with the new arrays. imageArray and textArray are keyed by cell index, and size is
 * kept at image count plus one.
 */
package ted.android.fartrustapplication;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;

import java.io.File;

class FuckingRecyclerViewH extends RecyclerView {

    private String name;
    private String hint;
    private boolean must;
    private String tag;
    private String param;

    private final Context context;
    private final FuckingAdapter adapter;

    /**
     * Keyed by cell index starting at 0. textArray uses the same keys, and a missing text falls
     * back to the hint.
     */
    private SparseArray<File> imageArray;
    private SparseArray<String> textArray;

    private ActivityResultLauncher<String> launcher;
    /**
     * Starts at 1, so an empty list still shows one cell. Only refresh() changes it.
     */
    private int size = 1;
    /**
     * Index of the cell last tapped. Code that receives the picked image reads it through
     * position().
     */
    private int position;

    FuckingRecyclerViewH(Context context) {
        super(context);
        this.context = context;
        adapter = new FuckingAdapter();
        setAdapter(adapter);
    }

    void Hint(String str) {
        hint = str;
    }

    void Must(String str) {
        must = str.equals("Y");
    }

    boolean Must() {
        return must;
    }

    void Tag(String str) {
        tag = str;
    }

    String Tag() {
        switch (tag) {
            case "A":
                return "Arguments";
            case "L":
                return "LoginInfo";
            default:
                return "";
        }
    }

    void Name(String str) {
        name = str;
    }

    String Name() {
        return name;
    }

    /**
     * Stores the arrays without changing size or notifying the adapter.
     */
    void setArray(SparseArray<File> imageArray, SparseArray<String> textArray) {
        this.imageArray = imageArray;
        this.textArray = textArray;
    }

    SparseArray<File> getImageS() {
        return imageArray;
    }

    SparseArray<String> getTextS() {
        return textArray;
    }

    void refresh(SparseArray<File> imageArray, SparseArray<String> textArray) {
        this.imageArray = imageArray;
        this.textArray = textArray;
        // With two images the list has three cells, and the third one is empty.
        this.size = imageArray.size() + 1;
        adapter.notifyDataSetChanged();
    }

    public void setLauncher(ActivityResultLauncher<String> launcher) {
        this.launcher = launcher;
    }

    int position() {
        return position;
    }

    void Param(String str) {
        param = str;
    }

    String Param() {
        return param;
    }

    class FuckingAdapter extends RecyclerView.Adapter<FuckingAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return size;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.layout_image_horizontal, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // For the trailing cell there is no image at that key, so Glide is given null.
            Glide.with(context).load(imageArray.get(position)).into(holder.imageView);
            // Cells with no text entry show the hint.
            holder.textView.setText(textArray.get(position, hint));
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            @BindView(R.id.imageView)
            AppCompatImageView imageView;

            @BindView(R.id.textView)
            AppCompatTextView textView;

            private final String[] permission = {
                    "android.permission.CAMERA"
            };

            @OnClick(R.id.multi)
            void multi() {
                // The index is recorded before launching, so the result can be matched to this
                // cell. Nothing happens if no launcher has been set.
                position = getBindingAdapterPosition();
                if (launcher != null) {
                    launcher.launch("image/*");
                }
            }

            @OnClick(R.id.single)
            void single() {
                position = getBindingAdapterPosition();
                new AlertDialog.Builder(context)
                        .setTitle(R.string.choose_resource)
                        .setItems(getResources().getStringArray(R.array.ocr_array),
                                (dialog, which) -> {
                                    // The first dialog item selects the camera. Any other item
                                    // opens the image picker.
                                    checkPermission(which == 0);
                                })
                        .show();
            }

            private void checkPermission(boolean camera) {
                if (camera) {
                    if (ContextCompat.checkSelfPermission(
                            context, permission[0]
                    ) == PackageManager.PERMISSION_GRANTED) {
                        // The camera writes its photo to the file from getUri(). The call casts
                        // context to AppCompatActivity, so the view must live in one.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
                        ((AppCompatActivity) context).startActivityForResult(intent, 6853);
                    } else {
                        // Without the permission, this only requests it with code 2217, and the
                        // camera is not started here.
                        ActivityCompat.requestPermissions((AppCompatActivity) context,
                                permission, 2217);
                    }
                } else {
                    launcher.launch("image/*");
                }
            }

            private Uri getUri() {
                // The authority is the package name plus ".provider". Each capture uses the same
                // cache file name, so a new photo overwrites the previous one.
                return FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".provider",
                        new File(
                                context.getExternalCacheDir(),
                                "pickImageResult.jpeg"
                        )
                );
            }

            /**
             * Removes this cell's image and renumbers the remaining images and their texts from 0,
             * so the trailing cell has no text and shows the hint. For example, images at 0, 1, 2
             * with 1 removed become 0 and 1.
             */
            @OnClick(R.id.top)
            void top() {
                position = getBindingAdapterPosition();
                // Removes by key. For the trailing cell there is no key to remove, but the list is
                // still renumbered and refreshed.
                imageArray.remove(position);
                SparseArray<File> sparseArray = new SparseArray<>();
                SparseArray<String> textSparseArray = new SparseArray<>();
                for (int i = 0; i < imageArray.size(); i++) {
                    sparseArray.put(i, imageArray.valueAt(i));
                    // Text is looked up by the image's old key, so each text stays with its image
                    // after renumbering.
                    textSparseArray.put(i, textArray.get(imageArray.keyAt(i)));
                }
                refresh(sparseArray, textSparseArray);
            }

            ViewHolder(View view) {
                super(view);
                // Binds this cell's views and its top, single and multi click handlers.
                ButterKnife.bind(this, view);
            }
        }
    }
}
