package com.transsion.calculator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The history list, oldest first. The calculator hands it a list with a slot per entry; each slot is
 * filled from the evaluator when it is first shown, so that the calculator reads the same items. A tap on
 * a formula goes to the listener set with setDeleteListener, a tap on a result to the one set with
 * setCopyListener, after that result became the selected text.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private ArrayList<HistoryItem> items;
    private Evaluator evaluator;
    private boolean hideResults;
    private OnItemClickListener formulaListener;
    private OnItemClickListener resultListener;
    private CharSequence selectedText;

    public HistoryAdapter(ArrayList<HistoryItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setEvaluator(Evaluator evaluator) {
        this.evaluator = evaluator;
    }

    public void setItems(ArrayList<HistoryItem> items) {
        this.items = items;
    }

    public void setHideResults(boolean hide) {
        hideResults = hide;
    }

    public void setDeleteListener(OnItemClickListener listener) {
        formulaListener = listener;
    }

    public void setCopyListener(OnItemClickListener listener) {
        resultListener = listener;
    }

    /** The result text last tapped, with its "=". */
    public CharSequence getSelectedText() {
        return selectedText;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private HistoryItem itemAt(int position) {
        HistoryItem item = items.get(position);
        if (item == null) {
            item = evaluator.getHistoryItem(position);
            items.set(position, item);
        }
        return item;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HistoryItem item = itemAt(position);
        if (item.getFormula() == null) {
            holder.formula.setText(R.string.history_empty);
            holder.result.setVisibility(View.GONE);
            holder.formula.setOnClickListener(null);
            return;
        }
        holder.formula.setText(item.getFormula());
        holder.result.setText(context.getString(R.string.history_result, item.getResult()));
        holder.result.setVisibility(hideResults ? View.GONE : View.VISIBLE);
        holder.formula.setOnClickListener(v -> {
            if (formulaListener != null) {
                formulaListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.result.setOnClickListener(v -> {
            selectedText = holder.result.getText();
            if (resultListener != null) {
                resultListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView formula;
        final TextView result;

        ViewHolder(View view) {
            super(view);
            formula = view.findViewById(R.id.history_formula);
            result = view.findViewById(R.id.history_result);
        }
    }
}
