/*
 * Fills one row per membership product group with a title, a description and a price taken from
 * whichever product the group holds. It keeps its own list and overrides getCount, and getView
 * reads the same list by position. A group with a product for hasGoogleProduct takes precedence
 * over one for hasAmpayProduct, and a group with neither shows blank text.
 */
package com.sellalin.playboytvchat.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sellalin.playboytvchat.model.MembershipProductGroupModel;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.List;

public class MembershipUpgradeAdapter extends ArrayAdapter<MembershipProductGroupModel>
{
    private Activity activity;
    private List<MembershipProductGroupModel> productGroups;

    private TextView titleView;
    private TextView summaryView;
    private TextView priceView;
    private TextView fromView;

    public MembershipUpgradeAdapter(Activity act, List<MembershipProductGroupModel> objs) {
        // No objects are handed to ArrayAdapter, so its internal list stays empty and the getCount
        // override supplies the row count.
        super(act, R.layout.premium_upgrade_row);
        activity = act;
        productGroups = objs;

        Log.d("UpgradeMembershipAdapter", "Adapter created");
    }

    public List<MembershipProductGroupModel> getProductGroups() { return productGroups; }
    /**
     * Does not call notifyDataSetChanged, so the caller must do that for the list to redraw.
     */
    public void setProductGroups(List<MembershipProductGroupModel> value) { productGroups = value; }

    @Override
    public int getCount() {
        // A null list yields zero rows instead of failing.
        return productGroups != null ? productGroups.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // row is inflated only when it doesnt exist yet.
        if(convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.premium_upgrade_row, parent, false);
        }

        // These fields are overwritten on every call and only describe the row currently being
        // bound.
        titleView = (TextView) convertView.findViewById(R.id.premium_membership_package_title);
        summaryView = (TextView) convertView.findViewById(R.id.premium_membership_package_summary);
        priceView = (TextView) convertView.findViewById(R.id.premium_membership_package_price);
        fromView = (TextView) convertView.findViewById(R.id.premium_membership_package_from);

        UiUtils.setTextViewFont(activity, titleView, 1);
        UiUtils.setTextViewFont(activity, summaryView, 0);
        UiUtils.setTextViewFont(activity, priceView, 1);
        UiUtils.setTextViewFont(activity, fromView, 0);

        // populate row data
        MembershipProductGroupModel obj = productGroups.get(position);

        if(obj.hasGoogleProduct()) {
            titleView.setText(obj.getGoogleProduct().getTitle().toUpperCase());
            summaryView.setText(obj.getGoogleProduct().getDescription());

            // Without a price the text is cleared, so a reused row does not keep the previous
            // group's price.
            if(obj.getGoogleProduct().hasPrice()) priceView.setText(obj.getGoogleProduct().getPrice().toUpperCase());
            else priceView.setText("");

            fromView.setVisibility(View.GONE);
        } else if(obj.hasAmpayProduct()) {
            titleView.setText(obj.getAmpayProduct().getTitle().toUpperCase());
            summaryView.setText(obj.getAmpayProduct().getDescription());
            // Joins the currency code and value with a space; for example, a code of EUR and a
            // value of 4.99 give EUR 4.99.
            priceView.setText(obj.getAmpayProduct().getCurrencyCode() + " " + obj.getAmpayProduct().getValue());
            fromView.setVisibility(View.GONE);
        } else {
            // Clears every field so a recycled view shows nothing from an earlier position.
            titleView.setText("");
            summaryView.setText("");
            priceView.setText("");
            fromView.setVisibility(View.GONE);
        }

        return convertView;
    }
}
