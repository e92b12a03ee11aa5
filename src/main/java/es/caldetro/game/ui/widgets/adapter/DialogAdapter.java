package es.caldetro.game.ui.widgets.adapter;

import app.strings.StringDecoder;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.caldetro.game.R;
import es.caldetro.game.Utils;

import java.util.ArrayList;

/**
 * Rows of a server dialog's list. A tab list shows up to four fields a row in columns of the
 * widths the dialog measured. The first row starts selected, as the dialog starts with item 0; a
 * tap on another row selects it and reports it, a tap on the selected row is the double click.
 */
public class DialogAdapter extends RecyclerView.Adapter<DialogAdapter.ViewHolder> {
    public interface OnClickListener {
        void onClick(int position, String item);
    }

    public interface OnDoubleClickListener {
        void onDoubleClick();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView[] fields = new TextView[4];

        public ViewHolder(View itemView) {
            super(itemView);
            fields[0] = itemView.findViewById(R.id.dialog_item_field0);
            fields[1] = itemView.findViewById(R.id.dialog_item_field1);
            fields[2] = itemView.findViewById(R.id.dialog_item_field2);
            fields[3] = itemView.findViewById(R.id.dialog_item_field3);
        }
    }

    private final ArrayList<String> rows;
    private final Activity activity;
    private final boolean isTabList;
    private int[] tabSizes = new int[0];
    private int nbFields = 1;
    private boolean matchParent;
    private int selected = 0;
    private OnClickListener onClickListener;
    private OnDoubleClickListener onDoubleClickListener;

    public DialogAdapter(ArrayList<String> rows, Activity activity, boolean isTabList) {
        this.rows = rows;
        this.activity = activity;
        this.isTabList = isTabList;
    }

    public void setTabLayout(int[] tabSizes, int nbFields) {
        this.tabSizes = tabSizes;
        this.nbFields = nbFields;
        notifyDataSetChanged();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener onDoubleClickListener) {
        this.onDoubleClickListener = onDoubleClickListener;
    }

    /**
     * True stretches every row over the list's width, so the highlight spans the dialog.
     */
    public void setMatchParent(boolean matchParent) {
        this.matchParent = matchParent;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_list_item, parent, false);
        // Rows are scaled like the rest of the dialog.
        Utils.scaleViewAndChildren(activity, view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String row = rows.get(position);
        String[] values = isTabList ? row.split(StringDecoder.decode(-20970949242376L), -1) : new String[] { row };
        int columns = isTabList ? nbFields : 1;
        for (int i = 0; i < holder.fields.length; i++) {
            TextView field = holder.fields[i];
            if (i >= columns) {
                field.setVisibility(View.GONE);
                continue;
            }
            field.setVisibility(View.VISIBLE);
            field.setText(i < values.length ? Utils.getColoredString(values[i]) : "");
            ViewGroup.LayoutParams params = field.getLayoutParams();
            params.width = isTabList && i < tabSizes.length ? tabSizes[i] : ViewGroup.LayoutParams.WRAP_CONTENT;
            field.setLayoutParams(params);
        }
        ViewGroup.LayoutParams rowParams = holder.itemView.getLayoutParams();
        rowParams.width = matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.itemView.setLayoutParams(rowParams);
        holder.itemView.setSelected(position == selected);
        holder.itemView.setOnClickListener(v -> onRowClick(holder));
    }

    private void onRowClick(ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        if (position == selected) {
            if (onDoubleClickListener != null) onDoubleClickListener.onDoubleClick();
            return;
        }
        int previous = selected;
        selected = position;
        notifyItemChanged(previous);
        notifyItemChanged(position);
        if (onClickListener != null) onClickListener.onClick(position, itemText(position));
    }

    /**
     * The row's text without colours; for a tab list only its first field, as the dialog takes it.
     */
    private String itemText(int position) {
        String text = Utils.getStringWithoutColors(rows.get(position));
        if (isTabList)
            text = text.split(StringDecoder.decode(-20953769373192L))[0];
        return text;
    }
}
