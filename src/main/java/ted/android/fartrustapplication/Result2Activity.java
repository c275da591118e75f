/*
 * Turns a JSON array of scanned card sides, passed in the "result" extra, into an editable list
 * and hands the edits back. onCreate fills three parallel lists, titleS, contentS and typeS, with
 * one slot per row, and MyAdapter reads them by position. An entry whose isFront is true yields
 * six rows and loads its image into image; any other entry yields one address row and loads into
 * image1. Each row's text is written into object under the row's title, and send returns the input
 * array together with that object, while cancel returns nothing.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Result2Activity extends AppCompatActivity {
    private final AppCompatActivity activity = this;
    @BindView(R.id.image)
    AppCompatImageView image;
    @BindView(R.id.image1)
    AppCompatImageView image1;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    /**
     * Parallel lists: index i of each describes row i, so every branch in onCreate must add
     * exactly one entry to all three per row, or rows get the wrong text or input type.
     */
    private final ArrayList<String> titleS = new ArrayList<>();
    private final ArrayList<String> contentS = new ArrayList<>();
    private final ArrayList<Integer> typeS = new ArrayList<>();
    /**
     * Edited values keyed by row title; rows with the same title share one key, so the last write
     * wins. It stays empty until rows are bound.
     */
    private final JSONObject object = new JSONObject();
    /**
     * Replaced by the parsed input; if no extras arrive it stays empty and send returns "[]".
     */
    private JSONArray array = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_result2);
        ButterKnife.bind(activity);
        String[] takeAreaKeys = getResources().getStringArray(R.array.take_area_key);
        String[] takeAreaValues = getResources().getStringArray(R.array.take_area_value);
        String[] takeKeys = getResources().getStringArray(R.array.take_key);
        String[] takeValues = getResources().getStringArray(R.array.take_value);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                // Malformed JSON, or a missing key in any entry, throws JSONException and skips
                // setAdapter, so no list is shown even for entries that were already read.
                array = new JSONArray(bundle.getString("result"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    if (entry.getBoolean("isFront")) {
                        Glide.with(activity).load(entry.getString("path")).into(image);
                        image.setVisibility(View.VISIBLE);
                        titleS.add(getString(R.string.id_number));
                        // Field names are taken from string resources, so the JSON keys must match
                        // those resource values.
                        contentS.add(entry.getString(getString(R.string.number)));
                        typeS.add(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        titleS.add(getString(R.string.apply_name));
                        contentS.add(entry.getString(getString(R.string.name)));
                        typeS.add(InputType.TYPE_CLASS_TEXT);
                        titleS.add(getString(R.string.birthday));
                        // The birthday is the three parts joined with no separator, e.g. year
                        // "85", month "03", day "07" give "850307".
                        StringBuilder sb = new StringBuilder();
                        sb.append(entry.getString(getString(R.string.birthday_year)));
                        sb.append(entry.getString(getString(R.string.birthday_month)));
                        sb.append(entry.getString(getString(R.string.birthday_day)));
                        contentS.add(sb.toString());
                        typeS.add(InputType.TYPE_CLASS_NUMBER);
                        titleS.add(getString(R.string.apply_take_day));
                        contentS.add(entry.getString(getString(R.string.take_day)));
                        typeS.add(InputType.TYPE_CLASS_NUMBER);
                        titleS.add(getString(R.string.apply_take_area));
                        // takeAreaKeys and takeAreaValues are paired by index; the first key equal
                        // to the entry's code picks the label at the same index.
                        for (int n = 0; n < takeAreaKeys.length; n++) {
                            if (TextUtils.equals(takeAreaKeys[n], entry.getString(getString(R.string.take_area)))) {
                                contentS.add(takeAreaValues[n]);
                                break;
                            }
                        }
                        // A code not among the keys is shown as it is, so the row keeps its place.
                        if (contentS.size() < titleS.size())
                            contentS.add(entry.getString(getString(R.string.take_area)));
                        typeS.add(InputType.TYPE_CLASS_TEXT);
                        titleS.add(getString(R.string.apply_take_type));
                        for (int n = 0; n < takeKeys.length; n++) {
                            if (TextUtils.equals(takeKeys[n], entry.getString(getString(R.string.take_type)))) {
                                contentS.add(takeValues[n]);
                                break;
                            }
                        }
                        // A code not among the keys is shown as it is, so the row keeps its place.
                        if (contentS.size() < titleS.size())
                            contentS.add(entry.getString(getString(R.string.take_type)));
                    } else {
                        Glide.with(activity).load(entry.getString("path")).into(image1);
                        image1.setVisibility(View.VISIBLE);
                        titleS.add(getString(R.string.apply_address));
                        contentS.add(entry.getString(getString(R.string.address)));
                    }
                    // Shared by both branches: for a front entry it is the type of the take-type
                    // row, for any other entry the type of the address row, which keeps typeS as
                    // long as titleS.
                    typeS.add(InputType.TYPE_CLASS_TEXT);
                }
                // Set only after every entry is parsed, so the adapter sees complete lists.
                recyclerView.setAdapter(new MyAdapter());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @OnClick(R.id.send)
    void send() {
        Intent intent = new Intent();
        // The input array goes back as it came; the edits travel separately as the title-keyed
        // object.
        intent.putExtra("array", array.toString());
        // object holds only rows bound at least once, because the setText during binding is what
        // first fires the watcher; rows never scrolled into view are absent.
        intent.putExtra("result", object.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @OnClick(R.id.cancel)
    void cancel() {
        finish();
    }

    // The back key is ignored on this screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        @Override
        public int getItemCount() {
            return titleS.size();
        }

        @NonNull
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_edit_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // When a title contains the under_line resource string, only the part before its first
            // occurrence is shown, while the full title stays the key in object.
            if (titleS.get(position).contains(getString(R.string.under_line))) {
                holder.title.setText(titleS.get(position).substring(0, titleS.get(position).indexOf(getString(R.string.under_line))));
            } else {
                holder.title.setText(titleS.get(position));
            }
            // The watcher is attached before setText below, so binding itself fires
            // afterTextChanged and copies the row's starting text into object.
            holder.content.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Uses the holder's current position rather than the captured one, so the
                        // key follows whichever row the recycled holder now shows.
                        object.put(titleS.get(holder.getBindingAdapterPosition()), s.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.content.setText(contentS.get(position));
            holder.content.setInputType(typeS.get(position));
            // Only the address row wraps, up to three lines; every other row is forced onto one
            // line.
            if (TextUtils.equals(titleS.get(position), getString(R.string.apply_address))) {
                holder.content.setSingleLine(false);
                holder.content.setMaxLines(3);
            } else {
                holder.content.setSingleLine(true);
                holder.content.setMaxLines(1);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.title)
            AppCompatTextView title;
            @BindView(R.id.content)
            AppCompatEditText content;

            ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }
}
