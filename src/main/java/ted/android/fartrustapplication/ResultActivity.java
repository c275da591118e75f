/*
 * Shows the fields read from one scanned card side as an editable list and returns the edits to
 * the caller. onCreate loads the image at the "file" path, parses the "result" JSON object and
 * fills the parallel lists titleS, contentS and typeS: six rows when isFront is true, one address
 * row otherwise. MyAdapter renders them by position. Typed text is stored in object under the row
 * title, and send returns it with the path and position that came in.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends AppCompatActivity {
    private final AppCompatActivity activity = this;
    @BindView(R.id.image)
    AppCompatImageView image;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    /**
     * Parallel lists: index i of each describes row i, so each branch in onCreate must add one
     * entry to all three per row.
     */
    private final ArrayList<String> titleS = new ArrayList<>();
    private final ArrayList<String> contentS = new ArrayList<>();
    private final ArrayList<Integer> typeS = new ArrayList<>();
    private final JSONObject object = new JSONObject();
    private String path;
    /**
     * Caller's position, -1 when the extra is missing; send returns it unchanged.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTool.adjustFontScale(activity);
        setContentView(R.layout.activity_result);
        ButterKnife.bind(activity);
        String[] takeAreaKeys = getResources().getStringArray(R.array.take_area_key);
        String[] takeAreaValues = getResources().getStringArray(R.array.take_area_value);
        String[] takeKeys = getResources().getStringArray(R.array.take_key);
        String[] takeValues = getResources().getStringArray(R.array.take_value);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // isFront is false when the extra is absent, which selects the address row.
            boolean isFront = bundle.getBoolean("isFront");
            position = bundle.getInt("position", -1);
            path = bundle.getString("file");
            // With no path the image view is left empty, but the rows still load.
            if (path != null) {
                Glide.with(activity).load(path).into(image);
            }
            try {
                String result = bundle.getString("result");
                // A missing result still reaches setAdapter, giving an empty list.
                if (result != null) {
                    // This local shadows the field object: the parsed input is read from here,
                    // while edits go to the field.
                    JSONObject object = new JSONObject(result);
                    if (isFront) {
                        titleS.add(getString(R.string.id_number));
                        // Field names come from string resources, so the JSON keys must match
                        // those values.
                        contentS.add(object.getString(getString(R.string.number)));
                        typeS.add(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        titleS.add(getString(R.string.apply_name));
                        contentS.add(object.getString(getString(R.string.name)));
                        typeS.add(InputType.TYPE_CLASS_TEXT);
                        titleS.add(getString(R.string.birthday));
                        // The birthday parts are joined with no separator, e.g. "85", "03", "07"
                        // give "850307".
                        StringBuilder sb = new StringBuilder();
                        sb.append(object.getString(getString(R.string.birthday_year)));
                        sb.append(object.getString(getString(R.string.birthday_month)));
                        sb.append(object.getString(getString(R.string.birthday_day)));
                        contentS.add(sb.toString());
                        typeS.add(InputType.TYPE_CLASS_NUMBER);
                        titleS.add(getString(R.string.apply_take_day));
                        contentS.add(object.getString(getString(R.string.take_day)));
                        typeS.add(InputType.TYPE_CLASS_NUMBER);
                        titleS.add(getString(R.string.apply_take_area));
                        // Keys and values are paired by index; the first matching key picks the
                        // label.
                        for (int n = 0; n < takeAreaKeys.length; n++) {
                            if (TextUtils.equals(takeAreaKeys[n], object.getString(getString(R.string.take_area)))) {
                                contentS.add(takeAreaValues[n]);
                                break;
                            }
                        }
                        // A code not among the keys is shown as it is, so the row keeps its place.
                        if (contentS.size() < titleS.size())
                            contentS.add(object.getString(getString(R.string.take_area)));
                        typeS.add(InputType.TYPE_CLASS_TEXT);
                        titleS.add(getString(R.string.apply_take_type));
                        for (int n = 0; n < takeKeys.length; n++) {
                            if (TextUtils.equals(takeKeys[n], object.getString(getString(R.string.take_type)))) {
                                contentS.add(takeValues[n]);
                                break;
                            }
                        }
                        // A code not among the keys is shown as it is, so the row keeps its place.
                        if (contentS.size() < titleS.size())
                            contentS.add(object.getString(getString(R.string.take_type)));
                    } else {
                        titleS.add(getString(R.string.apply_address));
                        contentS.add(object.getString(getString(R.string.address)));
                    }
                    // Shared by both branches: the type of the take-type row for a front side, of
                    // the address row otherwise, keeping typeS as long as titleS.
                    typeS.add(InputType.TYPE_CLASS_TEXT);
                }
                recyclerView.setAdapter(new MyAdapter());
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure skips setAdapter and shows an error dialog instead of the list.
                MyTool.showDialog(activity, R.string.unknown_error, true, null);
            }
        }
    }

    @OnClick(R.id.send)
    void send() {
        Intent intent = new Intent();
        intent.putExtra("file", path);
        // Holds only rows bound at least once, since binding's setText is what first fires each
        // watcher.
        intent.putExtra("result", object.toString());
        intent.putExtra("position", position);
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
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_edit_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Shows only the text before the first under_line occurrence; the full title stays the
            // key in object.
            if (titleS.get(position).contains(getString(R.string.under_line))) {
                holder.title.setText(titleS.get(position).substring(0, titleS.get(position).indexOf(getString(R.string.under_line))));
            } else {
                holder.title.setText(titleS.get(position));
            }
            // Attached before setText below, so binding itself copies the starting text into
            // object.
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
                        // The holder's current position keys the write, so a recycled holder
                        // updates the row it now shows.
                        object.put(titleS.get(holder.getBindingAdapterPosition()), s.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            holder.content.setText(contentS.get(position));
            holder.content.setInputType(typeS.get(position));
            // Only the address row wraps, up to three lines; every other row is held to one line.
            if (TextUtils.equals(titleS.get(position), getString(R.string.apply_address))) {
                holder.content.setSingleLine(false);
                holder.content.setMaxLines(3);
            } else {
                holder.content.setSingleLine(true);
                holder.content.setMaxLines(1);
            }
        }

        class ViewHolder extends RecyclerView . ViewHolder {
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
