package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.remotecommand.RemoteCommand;

import com.telriria.realtimetracker2.R;

import java.util.List;

/**
 * Rows of the remote commands queued for a user: the command, its parameters, its status with the
 * result the device reported, and a button that hands the command to the OnCommandClickListener.
 */
public class CommandAdapter extends ArrayAdapter<RemoteCommand> {

    public interface OnCommandClickListener {
        void onCommandClick(RemoteCommand remoteCommand);
    }

    /** Indexed by RemoteCommand.status: 0 waiting, 1 running, 2 done, 3 failed. */
    private static final int[] STATUS_LABELS = { R.string.command_status_waiting, R.string.command_status_running,
            R.string.command_status_done, R.string.command_status_failed };

    private final OnCommandClickListener clickListener;
    private final LayoutInflater inflater;

    public CommandAdapter(Context context, List<RemoteCommand> commands, OnCommandClickListener clickListener) {
        super(context, R.layout.command_row, commands);
        this.clickListener = clickListener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.command_row, parent, false);
        final RemoteCommand command = getItem(position);

        ((TextView) row.findViewById(R.id.command_label)).setText(command.getLabel(getContext()));
        ((TextView) row.findViewById(R.id.command_parameters)).setText(command.getParametersText(getContext()));
        TextView status = (TextView) row.findViewById(R.id.command_status);
        if (command.status >= 0 && command.status < STATUS_LABELS.length) {
            status.setText(STATUS_LABELS[command.status]);
            if (command.result != null) status.append(": " + command.result);
        } else {
            status.setText("");
        }

        row.findViewById(R.id.command_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onCommandClick(command);
            }
        });
        return row;
    }
}
