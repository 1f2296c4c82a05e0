package contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telriria.realtimetracker2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of names (contact groups, saved messages), each with a delete button that asks the
 * DeleteListener; removing the row is left to the listener. The adapter keeps its own copy of the
 * names.
 */
public class ContactGroupAdapter extends ArrayAdapter<String> {

	public interface DeleteListener {
		void onDeleteRequested(String name);
	}

	private final DeleteListener deleteListener;

	public ContactGroupAdapter(Context context, List<String> names, DeleteListener deleteListener) {
		super(context, R.layout.contact_group_row, new ArrayList<String>(names));
		this.deleteListener = deleteListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.contact_group_row, parent, false);
		}
		final String name = getItem(position);
		((TextView) row.findViewById(R.id.name)).setText(name);
		row.findViewById(R.id.contact_group_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteListener.onDeleteRequested(name);
			}
		});
		return row;
	}
}
