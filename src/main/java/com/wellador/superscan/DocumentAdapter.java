/*
 * Shows documents in a RecyclerView list, each row with a thumbnail, title, family and page count,
 * date and a sync badge. set() replaces the list and redraws all rows. Clicks on a row, its edit
 * button or its delete button are passed to the Listener with that row's document.
 */
package com.wellador.superscan;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.DocumentHolder> {
    public interface Listener { void open(Document d); void edit(Document d); void delete(Document d); }

    private final Listener listener;
    private List<Document> data=new ArrayList<Document>();

    public DocumentAdapter(Listener listener){ this.listener=listener; }

    /**
     * The given list is kept as is rather than copied, and notifyDataSetChanged rebinds every
     * visible row.
     */
    public void set(List<Document> value){
        data=value;
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's views once so binding does not search the layout again.
     */
    static class DocumentHolder extends RecyclerView.ViewHolder {
        ImageView thumb;
        TextView title;
        TextView family;
        TextView date;
        TextView syncStatus;
        ImageButton edit;
        ImageButton delete;

        DocumentHolder(View itemView){
            super(itemView);
            thumb=itemView.findViewById(R.id.thumb);
            title=itemView.findViewById(R.id.title);
            family=itemView.findViewById(R.id.family);
            date=itemView.findViewById(R.id.date);
            syncStatus=itemView.findViewById(R.id.syncStatus);
            edit=itemView.findViewById(R.id.edit);
            delete=itemView.findViewById(R.id.delete);
        }
    }

    @Override
    public DocumentHolder onCreateViewHolder(ViewGroup parent,int viewType){
        return new DocumentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document,parent,false));
    }

    @Override
    public void onBindViewHolder(DocumentHolder viewHolder,int position){
        final Document document=data.get(position);
        viewHolder.title.setText(document.designation);
        viewHolder.family.setText(document.famille+"  •  "+document.pageCount()+" page(s)");
        viewHolder.date.setText(document.dateModification);
        // decodeFile returns null for a missing or empty path, which clears the image so a
        // recycled row shows no old thumbnail.
        viewHolder.thumb.setImageBitmap(BitmapFactory.decodeFile(document.firstPage()));

        // Only a synced value of 1 shows the S badge; any other value shows N.S.
        if(document.synced==1){
            viewHolder.syncStatus.setText("S");
            viewHolder.syncStatus.setTextColor(Color.WHITE);
            viewHolder.syncStatus.setBackgroundResource(R.drawable.badge_synced);
            viewHolder.syncStatus.setContentDescription("Synchronisé sur Google Drive");
        } else {
            viewHolder.syncStatus.setText("N.S");
            viewHolder.syncStatus.setTextColor(Color.rgb(70,50,0));
            viewHolder.syncStatus.setBackgroundResource(R.drawable.badge_not_synced);
            viewHolder.syncStatus.setContentDescription("Non synchronisé sur Google Drive");
        }

        // Listeners are set on every bind so each one captures this position's document, not the
        // one a recycled holder showed before.
        viewHolder.itemView.setOnClickListener(view -> listener.open(document));
        viewHolder.edit.setOnClickListener(view -> listener.edit(document));
        viewHolder.delete.setOnClickListener(view -> listener.delete(document));
    }

    @Override
    public int getItemCount(){ return data.size(); }
}
