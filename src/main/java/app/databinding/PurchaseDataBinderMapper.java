/*
 * Maps the purchase screen's layout id to its binding class for the data binding library.
 * getDataBinder looks the layout id up in a private table and checks the root view's tag. When the
 * tag names that layout, it builds an ActivityPurchaseBindingImpl; any other layout id gives null.
 * collectDependencies also hands back the mapper for the library's base adapters.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.databinding.purchase.ActivityPurchaseBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class PurchaseDataBinderMapper extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYPURCHASE = 1;

  /**
   * SparseIntArray.get returns 0 for a missing key, so 0 marks a layout this mapper does not
   * handle; local ids therefore start at 1.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.modsforminecraft.mcpeaddons.R.layout.activity_purchase, LAYOUT_ACTIVITYPURCHASE);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(final DataBindingComponent component, final View view, final int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout with an untagged root is treated as an error rather than as a miss.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYPURCHASE: {
          // Only the exact tag string matches; a root whose tag names another variant of the
          // layout throws instead of returning null.
          if ("layout/activity_purchase_0".equals(tag)) {
            return new ActivityPurchaseBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_purchase is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(final DataBindingComponent component, final View[] views, final int layoutId) {
    // A null or empty array gives null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The switch has no cases, so even a known layout with a tagged first view ends in null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  /**
   * The layout id a root view's tag names, or 0 for a tag this mapper does not know.
   */
  public int getLayoutId(String tag) {
    return "layout/activity_purchase_0".equals(tag) ? com.modsforminecraft.mcpeaddons.R.layout.activity_purchase : 0;
  }

  /**
   * The layout has no variables, so only id 0 ("_all") has a name.
   */
  public String convertBrIdToString(int localId) {
    return localId == 0 ? "_all" : null;
  }
}
