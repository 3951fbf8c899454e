/*
 * Results sit in an in-memory list in insertion order; each add or clear first notifies the
 * RecyclerView and then the listener. Every row is a plain TextView showing "title = value".
 * setListener must run before addResult, clear or a tap, since these call the listener without a
 * null check.
 */
package core.photomath;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import core.math.expression.Expression;
import core.photomath.result.CalculateResult;

/**
 * Lists the results of a calculation; tapping one hands its expression on for editing
 */
public class CalculateResultAdapter extends RecyclerView.Adapter<CalculateResultAdapter.ViewHolder> {
    private final Context context;
    private final List<CalculateResult> results = new ArrayList<>();
    private Listener listener;

    public CalculateResultAdapter(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addResult(CalculateResult result) {
        results.add(result);
        // The new row is always last, so only its position is announced; e.g. the third result is
        // position 2.
        notifyItemInserted(results.size() - 1);
        listener.onResultsUpdated();
    }

    public void clear() {
        results.clear();
        // After clear no position survives, so the whole set is reported changed.
        notifyDataSetChanged();
        listener.onResultsUpdated();
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(new TextView(context));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CalculateResult result = results.get(position);
        holder.text.setText(result.getTitle() + " = " + result.getResult());
        // A fresh click listener is set on every bind, capturing this position's result, so a
        // recycled view hands on the result it now shows.
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEditExpression(result.getResult());
            }
        });
    }

    /**
     * onResultsUpdated follows every change of the list; onEditExpression receives the tapped
     * row's value, not its title.
     */
    public interface Listener {
        void onResultsUpdated();

        void onEditExpression(Expression expression);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
