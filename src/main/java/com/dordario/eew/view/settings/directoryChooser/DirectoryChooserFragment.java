/*
 * Lists the subfolders of currentDir and lets the user walk the tree, create a folder and confirm
 * a choice. The config comes from the arguments and the listener from the host activity.
 * changeDirectory is the single place that moves currentDir and refreshes the list, the path and
 * the confirm button together. Folder creation is split: this fragment opens the name dialog, and
 * the entered name comes back through createDirectory.
 */
package com.dordario.eew.view.settings.directoryChooser;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.view.settings.EditTextDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder chooser dialog: browses the folders from the configured start, goes up, creates a folder
 * and hands the picked folder to the host activity, which implements DirectoryChooserListener.
 * The new-folder name is asked for with EditTextDialog under request code 5; the host answers by
 * calling createDirectory and shows the returned message in getMessageContainer().
 */
public class DirectoryChooserFragment extends DialogFragment {

    public interface DirectoryChooserListener {
        void onDirectoryChosen(String path);

        void dismissDirectoryChooser();
    }

    private DirectoryChooserConfig config;
    /**
     * Null when the host does not implement DirectoryChooserListener; confirm and cancel then do
     * nothing.
     */
    private DirectoryChooserListener listener;
    private File currentDir;
    /**
     * Holds the shown folders in the same order as the adapter's names, so one list position
     * indexes both.
     */
    private final List<File> subDirs = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    private Button confirmButton;
    private View messageContainer;

    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args = new Bundle();
        args.putSerializable("config", config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DirectoryChooserListener)
            listener = (DirectoryChooserListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (DirectoryChooserConfig) getArguments().getSerializable("config");
        // A folder saved by a recreated dialog takes priority over the configured start.
        String start = savedInstanceState != null ? savedInstanceState.getString("current") : config.getInitialDirectory();
        // A start that is null or is not an existing folder falls back to the external storage
        // root.
        currentDir = start != null && new File(start).isDirectory() ? new File(start) : Environment.getExternalStorageDirectory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.directory_chooser, container, false);
        pathView = (TextView) view.findViewById(R.id.directory_chooser_path);
        confirmButton = (Button) view.findViewById(R.id.directory_chooser_confirm);
        messageContainer = view.findViewById(R.id.directory_chooser_message);
        ListView list = (ListView) view.findViewById(R.id.directory_chooser_list);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                changeDirectory(subDirs.get(position));
            }
        });
        view.findViewById(R.id.directory_chooser_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the file system root there is no parent, so the button does nothing.
                if (currentDir.getParentFile() != null)
                    changeDirectory(currentDir.getParentFile());
            }
        });
        view.findViewById(R.id.directory_chooser_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putString("title", getString(R.string.directory_chooser_new_folder));
                extras.putString("message", currentDir.getAbsolutePath());
                extras.putString("hint", getString(R.string.directory_chooser_new_folder));
                // The configured name is offered as the starting text.
                extras.putString("text", config.getNewDirectoryName());
                extras.putString("positive", getString(R.string.pr_set));
                extras.putString("negative", getString(R.string.pr_cancel));
                extras.putBoolean("filter", true);
                // Request code 5 identifies this dialog's answer to the host.
                extras.putInt("request_code", 5);
                EditTextDialog.newInstance(getActivity(), extras);
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDirectoryChosen(currentDir.getAbsolutePath());
            }
        });
        view.findViewById(R.id.directory_chooser_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.dismissDirectoryChooser();
            }
        });
        // Fills the list only now that the views exist; the adapter and views are null before this
        // point.
        changeDirectory(currentDir);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated dialog reopens at the folder the user was in.
        outState.putString("current", currentDir.getAbsolutePath());
    }

    /**
     * Creates a folder in the one shown and opens it. A null name, or any name while the config
     * does not allow changing it, gives the config's new folder name. Returns the message to show.
     */
    public int createDirectory(String name) {
        // For example, when changing the name is not allowed, a typed name is replaced by the
        // configured one, so every new folder gets that name.
        if (name == null || !config.isNewDirectoryNameModificationAllowed())
            name = config.getNewDirectoryName();
        File dir = new File(currentDir, name);
        // An existing file or folder with that name is left untouched.
        if (dir.exists())
            return R.string.directory_chooser_exists;
        // mkdir creates only one level, and it fails, for instance, in a folder that cannot be
        // written.
        if (!dir.mkdir())
            return R.string.directory_chooser_create_failed;
        // Opens the new folder right away, which also refreshes the list and the path.
        changeDirectory(dir);
        return R.string.directory_chooser_created;
    }

    public View getMessageContainer() {
        return messageContainer;
    }

    private void changeDirectory(File dir) {
        // listFiles returns null for a path that cannot be listed, such as an unreadable folder.
        File[] files = dir.listFiles();
        // A move to an unlistable folder is refused and the view stays where it is. Showing the
        // current folder again still goes ahead, with an empty list.
        if (files == null && !dir.equals(currentDir))
            return;
        currentDir = dir;
        subDirs.clear();
        if (files != null) {
            // Files sort by their path names, so sibling folders appear in name order.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory())
                    subDirs.add(file);
            }
        }
        // The adapter is null before onCreateView, so a call made then only updates currentDir and
        // subDirs.
        if (adapter != null) {
            adapter.clear();
            for (File file : subDirs)
                adapter.add(file.getName());
        }
        if (pathView != null)
            pathView.setText(dir.getAbsolutePath());
        // Confirm needs a readable folder that is also writable, unless the config allows
        // read-only folders.
        if (confirmButton != null)
            confirmButton.setEnabled(dir.canRead() && (config.isReadOnlyDirectoryAllowed() || dir.canWrite()));
    }
}
