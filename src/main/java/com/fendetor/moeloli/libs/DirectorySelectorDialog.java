/*
 * Shows an AlertDialog listing the subfolders of a current folder, plus a leading ".." row
 * whenever that folder has a parent. show() builds a new dialog for each folder the user taps. The
 * Builder collects the context, the start folder and the sort settings. listFolders reads and
 * orders the subfolders, and OK passes the current folder to every added listener. mDirectory
 * carries the current folder from one dialog to the next; show() dereferences it, so it must be
 * set through the Builder first.
 */
package com.fendetor.moeloli.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A dialog that lists the folders in the current folder: a tap on one enters it, ".." goes up,
 * and OK hands the current folder to the listeners.
 */
public class DirectorySelectorDialog {

    public interface DirectorySelectorListener {
        void onDirectorySelected(File directory);
    }

    public static class Builder {
        private final Context mContext;
        private File mDirectory;
        /**
         * If left unset, both values are 0, which means folders are sorted by name in descending
         * order.
         */
        private int mSortBy;
        private int mOrderBy;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder directory(File directory) {
            mDirectory = directory;
            return this;
        }

        /**
         * @param sortBy 0: by name, 1: by date modified
         */
        public Builder sortBy(int sortBy) {
            mSortBy = sortBy;
            return this;
        }

        /**
         * @param orderBy 0: descending, 1: ascending
         */
        public Builder orderBy(int orderBy) {
            mOrderBy = orderBy;
            return this;
        }

        public DirectorySelectorDialog build() {
            return new DirectorySelectorDialog(this);
        }
    }

    private final Context mContext;
    private final int mSortBy;
    private final int mOrderBy;
    private File mDirectory;
    private final List<DirectorySelectorListener> mListeners = new ArrayList<>();

    private DirectorySelectorDialog(Builder builder) {
        mContext = builder.mContext;
        mDirectory = builder.mDirectory;
        mSortBy = builder.mSortBy;
        mOrderBy = builder.mOrderBy;
    }

    public void addDirectorySelectorListener(DirectorySelectorListener listener) {
        mListeners.add(listener);
    }

    public void show() {
        final File parent = mDirectory.getParentFile();
        final List<File> folders = listFolders();
        List<String> names = new ArrayList<>();
        // The ".." row sits at index 0 only when a parent exists. That is why the item click
        // handler shifts the index by one in that case.
        if (parent != null) names.add("..");
        for (File folder : folders) names.add(folder.getName());

        new AlertDialog.Builder(mContext)
                .setTitle(mDirectory.getPath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: in a folder with a parent and subfolders A and B, which 0 goes
                        // up and which 2 picks B (folders index 1). At the root, which maps
                        // straight onto folders.
                        mDirectory = parent == null ? folders.get(which)
                                : which == 0 ? parent : folders.get(which - 1);
                        // Each tap reopens the dialog for the new folder. An AlertDialog item
                        // click dismisses the old dialog, so only one is left showing.
                        show();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (DirectorySelectorListener listener : mListeners) {
                            listener.onDirectorySelected(mDirectory);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private List<File> listFolders() {
        File[] files = mDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        // listFiles returns null when the folder cannot be read or is not a directory. The empty
        // list that results then shows only the ".." row, if there is one.
        List<File> folders = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(folders, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Both comparisons sort ascending, and any mSortBy other than 1 falls back to
                // case-insensitive names. The reverse below gives descending order when mOrderBy
                // is 0; any other value keeps ascending.
                return mSortBy == 1 ? Long.compare(a.lastModified(), b.lastModified())
                        : a.getName().compareToIgnoreCase(b.getName());
            }
        });
        if (mOrderBy == 0) Collections.reverse(folders);
        return folders;
    }
}
