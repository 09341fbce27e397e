/*
 * Maps the product list to rows of the buy-points list, one row per product, reusing recycled row
 * views. Each row shows the bundle quantity, the price in bold when one is set, and a coin image
 * chosen by quantity. Taps go to the ProgressListener's onItemAction with the row's adapter
 * position, which FragmentBuyPoints uses to index getProducts.
 */
package com.sellalin.playboytvchat.points;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalin.playboytvchat.billing.ProgressListener;
import com.sellalin.playboytvchat.model.ProductIAPModel;
import com.sellalin.playboytvchat.utils.UiUtils;
import com.sellalin.xpandedlibrary.R;

import java.util.List;

public class PointsAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Stored as given and may be null; getCount treats null as an empty list.
     */
    private List<ProductIAPModel> products;
    private ProgressListener listener;

    public PointsAdapter(Activity activity, List<ProductIAPModel> products, ProgressListener listener) {
        this.activity = activity;
        this.products = products;
        this.listener = listener;
    }

    public List<ProductIAPModel> getProducts() {
        return products;
    }

    /**
     * Replaces the reference without copying it and redraws the list.
     */
    public void setProducts(List<ProductIAPModel> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (products != null) ? products.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView( final int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused as is; a new one is inflated only when none is offered.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.buy_points_row, viewGroup, false);
        }

        ProductIAPModel product = null;
        if (products != null && position < products.size()) {
            product = products.get(position);
        }

        // A row whose product is missing is returned unchanged, keeping any text and click
        // listener from a previous product.
        if (product != null) {
            String priceText = "";
            String pointsText = "" + product.getQuantity();
            if (product.hasPrice()) {
                priceText = product.getPrice();
            }

            LinearLayout holder = (LinearLayout) view.findViewById(R.id.buy_points_layout);
            holder.setVisibility(View.VISIBLE);
            // The captured position is the adapter index, not the ListView position that also
            // counts the header.
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemAction(
                                R.id.buy_points_layout, position);
                    }
                }
            });

            TextView pntsTxt = (TextView) view.findViewById(R.id.points_text);
            UiUtils.setTextViewFont(activity, pntsTxt, 0);
            pntsTxt.setText(pointsText);

            TextView priceTxt = (TextView) view.findViewById(R.id.price_text);
            UiUtils.setTextViewFont(activity, priceTxt, 0);

            String priceTextHtml = "";
            TextView forText = (TextView)view.findViewById(R.id.for_text);
            UiUtils.setTextViewFont(activity, forText, 0);

            // Without a price, the price text is empty and for_text is hidden, so the row shows
            // only the quantity.
            if (priceText.length() > 0) {
                priceTextHtml = "<b>"+priceText+"</b>";
                forText.setVisibility(View.VISIBLE);
            } else  {
                forText.setVisibility(View.GONE);
            }

            priceTxt.setText(Html.fromHtml(priceTextHtml));

            View saveLayout = view.findViewById(R.id.save_layout);
            TextView freePointsText = view.findViewById(R.id.free_points_text);
            UiUtils.setTextViewFont(activity, freePointsText, 0);

            // Picks the image by quantity: 7000 or more gives bundle 4, 3500 to 6999 bundle 3,
            // 1750 to 3499 bundle 2, and anything lower or a null quantity bundle 1. For example,
            // 3500 gives points_bundle_3.
            int coinId = R.drawable.points_bundle_1;

            ImageView coinView = view.findViewById(R.id.buy_points_row_coin);
            Integer quantity = product.getQuantity();
            if (quantity != null) {
                if (quantity >= 7000) {
                    coinId = R.drawable.points_bundle_4;
                } else if (quantity >= 3500) {
                    coinId = R.drawable.points_bundle_3;
                } else if (quantity >= 1750) {
                    coinId = R.drawable.points_bundle_2;
                } else  {
                    coinId = R.drawable.points_bundle_1;
                }
            }
            coinView.setImageResource(coinId);

            // The savings layout is hidden on every row.
            saveLayout.setVisibility(View.GONE);

        }
        return view;
    }
}
