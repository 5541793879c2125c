/*
 * Fills a list with IgcFile rows showing an icon, a name and a date. It uses a view holder: a new
 * row is inflated once and its three child views are looked up once and stored in its tag. A
 * recycled row skips both steps and only gets new values. The context must be an Activity because
 * its layout inflater is taken through a cast.
 */
package asi.app.earfly.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import asi.app.earfly.R;
import asi.app.earfly.model.IgcFile;

import java.util.ArrayList;

public class IGCAdapter extends ArrayAdapter<IgcFile> 
{
	private ArrayList<IgcFile> objects;
	private Context context;
	private int layoutResourceId;

	public IGCAdapter(Context context, int layoutResourceId,
			ArrayList<IgcFile> objects) 
	{
		super(context, layoutResourceId, objects);

		this.objects = objects;
		this.context = context;
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		IGCHolder holder = null;

		if (row == null) 
		{
			// Throws ClassCastException if the adapter was built with a context that is not an
			// Activity.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();

			// attachToRoot is false because the list view adds the returned row itself.
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new IGCHolder();
			holder.list_imgIcon = (ImageView) row.findViewById(R.id.list_imgIcon);
			holder.list_txtName = (TextView) row.findViewById(R.id.list_txtName);
			holder.list_txtDate = (TextView) row.findViewById(R.id.list_txtDate);

			row.setTag(holder);
		} 
		else 
		{
			// A recycled row was built by this method, so its tag is always an IGCHolder.
			holder =(IGCHolder) row.getTag();
		}

		// Position indexes the same list that was passed to the constructor.
		IgcFile igcFile = objects.get(position);
		holder.list_txtName.setText(igcFile.getName());
		holder.list_txtDate.setText(igcFile.getDate());
		holder.list_imgIcon.setImageResource(igcFile.getIcon());

		return row;
	}

	/**
	 * Caches the row's child views so getView does not look them up again on reuse.
	 */
	static class IGCHolder 
	{
		ImageView list_imgIcon;
		TextView list_txtName;
		TextView list_txtDate;
	}
}
