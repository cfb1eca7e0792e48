/*
 * Binds a list of Nutritionist records to rows inflated from a caller-supplied layout, and reuses
 * recycled rows through a ListItemView holder stored in each row's tag. Each row shows a name, a
 * title and an avatar. The avatar is either a bundled default image or a photo loaded from the API
 * host by the shared ImageLoader. When grouping is on, getView decides for each row whether to
 * show a section header by looking at the current and previous items, so the list is expected to
 * hold the user's own nutritionists first.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belsatec.weight.R;
import com.belsatec.weight.model.result.Nutritionist;
import com.belsatec.weight.utils.StringUtils;

import java.util.List;

public class NutriOnlineAdapter extends BaseAdapter {
    private final String TAG = getClass().getSimpleName();

    private Context context;

    private LayoutInflater listContainer;

    private List<Nutritionist> items;

    private int mResourceId;

    private boolean mIsGroup = true;

    /**
     * The list is kept by reference, not copied, so changes to it appear once the host view
     * refreshes.
     */
    public NutriOnlineAdapter(Context context, List<Nutritionist> data, int resource, boolean isGroup) {
        this.context = context;
        listContainer = LayoutInflater.from(this.context);
        mResourceId = resource;
        items = data;
        mIsGroup = isGroup;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Nutritionist getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemView v;
        // Only a new row is inflated and has its child views looked up and cached in the tag; a
        // recycled row reuses that holder and skips both steps.
        if (convertView == null) {
            convertView = listContainer.inflate(mResourceId, null);
            v = new ListItemView();
            v.header = (TextView) convertView.findViewById(R.id.header);
            v.face = (ImageView) convertView.findViewById(R.id.face);
            v.name = (TextView) convertView.findViewById(R.id.name);
            v.title = (TextView) convertView.findViewById(R.id.title);
            
            convertView.setTag(v);
        } else {
            v = (ListItemView) convertView.getTag();
        }

        Nutritionist nutri = items.get(position);

        
        // Section headers: "my nutritionist" first, then the remaining nutritionists
        if(mIsGroup) {
            // Header rules, traced for [mine, other, other]: position 0 gets "my nutritionist",
            // position 1 follows a "mine" item so it opens the "nutritionist" section, and
            // position 2 follows a non-mine item so its header is hidden. A non-mine item at
            // position 0 also gets the "nutritionist" header.
            if(nutri.isMyNutritionist() && position == 0) {
                v.header.setText(R.string.my_nutritionist);
                v.header.setVisibility(View.VISIBLE);
            } else if(!nutri.isMyNutritionist()) {
                if(position != 0 && !items.get(position-1).isMyNutritionist()) {
                    v.header.setVisibility(View.GONE);
                } else {
                    v.header.setText(R.string.nutritionist);
                    v.header.setVisibility(View.VISIBLE);
                }
            } else {
                // A "mine" item at any row after the first sits inside the first section and shows
                // no header.
                v.header.setVisibility(View.GONE);
            }
        }
            
        // The face view carries its Nutritionist as a tag, so code that holds only the view can
        // reach the record.
        v.face.setTag(nutri);
        v.name.setText(nutri.getName());
        v.title.setText(nutri.getTitle());
        String faceURL = nutri.getPhoto();
        // Photo paths are relative and are appended to the API base URL; an empty path falls back
        // to the bundled avatar.
        if (StringUtils.isEmpty(faceURL)) {
            v.face.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(com.belsatec.weight.AppData.URLs.URL_API + faceURL, v.face);
        }

        return convertView;
    }

    static class ListItemView {
        TextView header;
        ImageView face;
        TextView name;
        TextView title;
        Button msg;
    }

}
