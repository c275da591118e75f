/*
 * A vertical list that pairs images with captions and lets the user add, replace or remove an
 * image per slot. Images and captions live in two SparseArrays keyed by slot index. The adapter
 * shows one more row than there are images, so an empty slot ends the list. Tapping a row stores
 * its index in position, which position() exposes, and then starts the camera, the launcher, or a
 * removal. New arrays go in through refresh, which recomputes the count and redraws. Hint, Must,
 * Tag, Name and Param only hold setting strings.
 */
package ted.android.fartrustapplication;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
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

class FuckingRecyclerViewV extends RecyclerView
{
    private String hint;
    private boolean must;
    private String tag;
    private String name;
    private String param;
    private SparseArray<File> imageArray;
    private SparseArray<String> textArray;
    /**
     * Starts at 1 so a single empty slot shows before any refresh; refresh sets it to the image
     * count plus one.
     */
    private int size = 1;
    /**
     * Index of the row most recently tapped in single, multi or top.
     */
    private int position;
    private final Context context;
    private final FuckingAdapter adapter;
    private ActivityResultLauncher<String> launcher;

    FuckingRecyclerViewV(Context context)
    {
        super(context);
        this.context = context;
        adapter = new FuckingAdapter();
        setAdapter(adapter);
    }

    void Hint(String hint)
    {
        this.hint = hint;
    }

    void Must(String must)
    {
        // Only an exact, case-sensitive "Y" gives true; "y" or any other text gives false.
        this.must = must.equals("Y");
    }

    boolean Must()
    {
        return must;
    }

    void Tag(String tag)
    {
        this.tag = tag;
    }

    String Tag()
    {
        // "A" gives "Arguments", "L" gives "LoginInfo", and any other code gives an empty string.
        switch (tag)
        {
            case "A":
                return "Arguments";

            case "L":
                return "LoginInfo";
        }
        return "";
    }

    void Name(String name)
    {
        this.name = name;
    }

    String Name()
    {
        return name;
    }

    /**
     * Only stores the arrays; size and the shown rows stay as they were until refresh runs.
     */
    void setArray(SparseArray<File> imageArray, SparseArray<String> textArray)
    {
        this.imageArray = imageArray;
        this.textArray = textArray;
    }

    SparseArray<File> getImageS()
    {
        return imageArray;
    }

    SparseArray<String> getTextS()
    {
        return textArray;
    }

    void refresh(SparseArray<File> imageArray, SparseArray<String> textArray)
    {
        this.imageArray = imageArray;
        this.textArray = textArray;

        // Example: three stored images make size 4, the fourth row being the empty slot.
        size = this.imageArray.size() + 1;
        adapter.notifyDataSetChanged();
    }

    int position()
    {
        return position;
    }

    void Param(String param)
    {
        this.param = param;
    }

    String Param()
    {
        return param;
    }

    public void setLauncher(ActivityResultLauncher<String> launcher)
    {
        this.launcher = launcher;
    }

    class FuckingAdapter extends RecyclerView.Adapter<FuckingAdapter.ViewHolder>
    {
        @Override
        public int getItemCount()
        {
            return size;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_image_vertical, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position)
        {
            // The trailing slot has no entry in imageArray, so Glide is handed a null model for
            // that row.
            Glide.with(context).load(imageArray.get(position)).into(holder.imageView);
            // The two-argument get falls back to hint when no caption is stored for that slot.
            holder.textView.setText(textArray.get(position, hint));
        }

        class ViewHolder extends RecyclerView.ViewHolder
        {
            @BindView(R.id.imageView)
            AppCompatImageView imageView;

            @BindView(R.id.textView)
            AppCompatTextView textView;

            /**
             * Only the camera permission is checked or requested here.
             */
            private final String[] permission = {Manifest.permission.CAMERA};

            ViewHolder(View view)
            {
                super(view);
                // Fills imageView and textView and wires the single, multi and top views to the
                // methods below.
                ButterKnife.bind(this, view);
            }

            @OnClick(R.id.single)
            void single()
            {
                // getBindingAdapterPosition gives the holder's current index, which can differ
                // from the index it was bound with after changes; it is RecyclerView.NO_POSITION
                // when the holder is not bound.
                position = getBindingAdapterPosition();

                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(R.string.choose_resource);

                String[] arrays = getResources().getStringArray(R.array.ocr_array);

                // which is the index of the tapped entry in ocr_array: entry 0 takes the camera
                // path, any other entry opens the launcher.
                DialogInterface.OnClickListener listener = (dialog, which) ->
                {
                    checkPermission(which == 0);
                };
                builder.setItems(arrays, listener).show();
            }

            private void checkPermission(boolean camera)
            {
                if (camera)
                {
                    // When granted, the camera writes to the Uri from getUri and the activity
                    // receives the result under request code 6853; otherwise only the permission
                    // request is made and no photo is taken on this tap.
                    if (ContextCompat.checkSelfPermission(context, permission[0]) == PackageManager.PERMISSION_GRANTED)
                    {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
                        ((AppCompatActivity) context).startActivityForResult(intent, 6853);
                    }
                    else
                    {
                        ActivityCompat.requestPermissions((AppCompatActivity) context, permission, 2217);
                    }
                }
                else
                    launcher.launch("image/*");
            }

            private Uri getUri()
            {
                // Every capture targets the same file name in the external cache dir, so a new
                // photo replaces the last one; getUriForFile throws IllegalArgumentException
                // unless a FileProvider is declared with the authority package name plus
                // ".provider".
                return FileProvider.getUriForFile(context,
                        context.getPackageName() + ".provider",
                        new File(context.getExternalCacheDir(), "pickImageResult.jpeg"));
            }

            @OnClick(R.id.multi)
            void multi()
            {
                position = getBindingAdapterPosition();

                // Nothing is launched until setLauncher has supplied a launcher.
                if (launcher != null)
                    launcher.launch("image/*");
            }

            @OnClick(R.id.top)
            void top()
            {
                // On the trailing slot no image has this key, so remove does nothing, but the
                // arrays below are still rebuilt.
                position = getBindingAdapterPosition();

                imageArray.remove(position);

                // re-key the remaining images and their texts so they stay contiguous and together;
                // the trailing slot is left without text and shows the hint
                SparseArray<File> sparseArray = new SparseArray<>();
                SparseArray<String> textSparseArray = new SparseArray<>();
                // Example: images at keys 0, 1 and 2 with slot 1 removed leave keys 0 and 2. These
                // become 0 and 1 and carry the captions of old 0 and old 2, and refresh then sets
                // size to 3.
                for (int i = 0; i < imageArray.size(); i++)
                {
                    sparseArray.put(i, imageArray.valueAt(i));
                    textSparseArray.put(i, textArray.get(imageArray.keyAt(i)));
                }
                // This swaps in new arrays. Arrays obtained earlier from getImageS or getTextS stop
                // reflecting changes.
                refresh(sparseArray, textSparseArray);
            }
        }
    }
}
