/*
 * Binds a plain file row: an icon, a name and an actions button that opens a popup menu of copy,
 * delete and move commands. Tapping the button first stores the row's layout position as the
 * adapter's selection. The menu handler then acts on the adapter's selected item, not on anything
 * this holder keeps, so the selection must be set before the popup appears.
 */
package org.welmetro.smblister.smblister.list;

import android.content.DialogInterface;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import org.welmetro.smblister.smblister.R;
import org.welmetro.smblister.smblister.items.MovieInfo;

/**
 * Holder used for file name view.
 */
public class ListFileViewHolder extends ListHolder {
    protected ImageView fileIconCtrl;
    protected TextView fileNameCtrl;
    protected ImageButton fileActionsCtrl;

    public ListFileViewHolder(@NonNull final View itemView, final FilesListAdapter filesListAdapter, boolean isWide) {
        super(itemView, filesListAdapter, isWide);
        fileIconCtrl = itemView.findViewById(R.id.file_image_id);
        fileNameCtrl = itemView.findViewById(R.id.file_text_id);

        // 'Actions' button handler
        fileActionsCtrl = itemView.findViewById(R.id.file_actions_id);
        fileActionsCtrl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filesListAdapter.setSelectedPosition(getLayoutPosition());
                showPopup();
            }
        });
    }

    /**
     * Overrides the empty base method, so a long press and the DPAD right key handled in
     * ListHolder open this menu, anchored to the actions button.
     */
    protected void showPopup() {
        showPopup(fileActionsCtrl);
    }

    private void showPopup(View v) {

        // A popup needs a visible anchor; when the actions button is hidden, the request is
        // ignored and no menu appears.
        if (v.getVisibility() != View.VISIBLE)
            return;
        PopupMenu popup = new PopupMenu(filesListAdapter.getActivity(), v);
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_file_actions, popup.getMenu());
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The item is read once from the adapter's selection. Copy and delete do nothing when it
        // or its file is null, but still return true so the click counts as handled.
        MovieInfo mi = filesListAdapter.getSelectedItem();
        switch (item.getItemId()) {
            case R.id.menu_copy:
                if(mi != null && mi.getFile() != null) {
                    // try local Download folder
                    filesListAdapter.getActivity().copyFileToLocalDownloads(mi);
                }
                return true;
            case R.id.menu_delete:
                if(mi != null && mi.getFile() != null) {
                    final String type = mi.isDirectory() ? "directory" : "file";
                    // Deletion happens only on the positive button; the negative button has no
                    // listener and just closes the dialog. The message names the full path and
                    // says whether it is a directory or a file.
                    new AlertDialog.Builder(filesListAdapter.getActivity())
                            .setTitle("Are you sure?")
                            .setMessage("Do you really want to delete "+type+" \""+mi.getFilePath()+"\" ?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    filesListAdapter.getActivity().deleteFile(mi);
                                }})
                            .setNegativeButton(android.R.string.no, null).show();
                }
                return true;
            case R.id.menu_move:
                // Move is only logged, yet it is reported as handled so no other listener receives
                // it.
                Log.d("onMenuItemClick", "-- menu Move clicked");
                return true;
            default:
                // Unknown menu ids return false so the click is not consumed.
                return false;
        }
    }
}
