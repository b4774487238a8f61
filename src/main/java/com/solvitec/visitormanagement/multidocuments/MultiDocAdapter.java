/*
 * Shows the caller's document list, with each photo loaded by Glide and its description as text.
 * The adapter keeps the caller's list object, so removeDocumentItem and the caller edit the same
 * list. A card tap gives the listener the current size, the model and its adapter position, and
 * that position can be passed back to removeDocumentItem.
 */
package com.solvitec.visitormanagement.multidocuments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solvitec.visitormanagement.R;

import java.util.ArrayList;

/**
 * Lists the documents added so far, each with its photo and description. A tap reports the card
 * together with the list size before any removal.
 */
public class MultiDocAdapter extends RecyclerView.Adapter<MultiDocAdapter.MyViewHolder> {

    /**
     * Shared with the caller, not copied, so any change made outside must be followed by a
     * matching notify call.
     */
    private final ArrayList<MultiDocumentModel> multiDocumentModels;
    private final OnItemClickListener onItemClickListener;

    public MultiDocAdapter(ArrayList<MultiDocumentModel> multiDocumentModels, OnItemClickListener onItemClickListener) {
        this.multiDocumentModels = multiDocumentModels;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_multi_doc_layout, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        MultiDocumentModel model = multiDocumentModels.get(position);
        holder.tvDocDetails.setText(model.getDocDetails());
        Glide.with(holder.itemView.getContext()).load(model.getDocImageUrl()).into(holder.ivDocument);
        // size is read when the tap happens, before any removal the listener makes. The position
        // comes from getAdapterPosition, so it stays current after earlier removals and is -1 if
        // the row is already gone.
        holder.itemView.setOnClickListener(v -> onItemClickListener.onCardClicked(multiDocumentModels.size(),
                model, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return multiDocumentModels.size();
    }

    /**
     * The position must be within 0..size-1, or remove throws IndexOutOfBoundsException.
     * notifyItemRemoved shifts the later rows, so their adapter positions each drop by one.
     */
    public void removeDocumentItem(int position) {
        multiDocumentModels.remove(position);
        notifyItemRemoved(position);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView ivDocument;
        TextView tvDocDetails;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            // Views are looked up once per holder and reused on every bind.
            ivDocument = itemView.findViewById(R.id.iv_document);
            tvDocDetails = itemView.findViewById(R.id.tv_document_details);
        }
    }

    public interface OnItemClickListener {
        void onCardClicked(int size, MultiDocumentModel model, int position);
    }
}
