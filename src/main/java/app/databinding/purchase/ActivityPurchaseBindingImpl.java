/*
 * Gives the purchase screen's layout a typed binding. The constructor looks up each view once
 * under the given root and hands them all to the ActivityPurchaseBinding superclass, which keeps
 * them as fields. executeBindings is the step the data-binding runtime runs when bindings are
 * pending, and here it has no work to do.
 */
package app.databinding.purchase;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.modsforminecraft.mcpeaddons.R;

/**
 * The purchase layout's binding. Finds each view by its id and passes them, in the order
 * ActivityPurchaseBinding declares, to its constructor. The layout has no variables, so there is
 * nothing to bind.
 */
public class ActivityPurchaseBindingImpl extends ActivityPurchaseBinding {

  /**
   * root must be the inflated purchase layout. findViewById returns null for an id the root does
   * not contain, and that null is what the superclass receives for the matching view.
   */
  public ActivityPurchaseBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The 0 is the number of observable fields the binding tracks, so nothing is observed for
    // changes. The views that follow are matched by position. Adding, dropping or reordering an id
    // here must follow the superclass constructor's parameter list, or a view lands in the wrong
    // field or the call no longer compiles.
    super(bindingComponent, root, 0,
        root.findViewById(R.id.banner),
        root.findViewById(R.id.title_text),
        root.findViewById(R.id.subtitle_text),
        root.findViewById(R.id.header_card),
        root.findViewById(R.id.price_card),
        root.findViewById(R.id.feature_card),
        root.findViewById(R.id.bonus_card),
        root.findViewById(R.id.footer_card),
        root.findViewById(R.id.summary_card),
        root.findViewById(R.id.action_card),
        root.findViewById(R.id.guideline_start),
        root.findViewById(R.id.guideline_end),
        root.findViewById(R.id.guideline_top),
        root.findViewById(R.id.guideline_bottom),
        root.findViewById(R.id.guideline_left),
        root.findViewById(R.id.guideline_right),
        root.findViewById(R.id.logo_image),
        root.findViewById(R.id.footer_layout),
        root.findViewById(R.id.detail_card),
        root.findViewById(R.id.detail_card_two),
        root.findViewById(R.id.detail_card_three),
        root.findViewById(R.id.detail_card_four),
        root.findViewById(R.id.detail_card_five),
        root.findViewById(R.id.detail_card_six),
        root.findViewById(R.id.left_column),
        root.findViewById(R.id.right_column),
        root.findViewById(R.id.heading_one),
        root.findViewById(R.id.heading_two),
        root.findViewById(R.id.heading_three),
        root.findViewById(R.id.heading_four),
        root.findViewById(R.id.heading_five),
        root.findViewById(R.id.heading_six),
        root.findViewById(R.id.heading_seven),
        root.findViewById(R.id.heading_eight),
        root.findViewById(R.id.heading_nine),
        root.findViewById(R.id.heading_ten),
        root.findViewById(R.id.price_text),
        root.findViewById(R.id.old_price_text),
        root.findViewById(R.id.discount_text),
        root.findViewById(R.id.description_text),
        root.findViewById(R.id.feature_text_one),
        root.findViewById(R.id.feature_text_two),
        root.findViewById(R.id.feature_text_three),
        root.findViewById(R.id.feature_text_four),
        root.findViewById(R.id.feature_text_five),
        root.findViewById(R.id.button_text),
        root.findViewById(R.id.buy_text),
        root.findViewById(R.id.restore_text),
        root.findViewById(R.id.terms_text),
        root.findViewById(R.id.privacy_text),
        root.findViewById(R.id.currency_text),
        root.findViewById(R.id.period_text),
        root.findViewById(R.id.bonus_text),
        root.findViewById(R.id.note_text),
        root.findViewById(R.id.divider),
        root.findViewById(R.id.divider_two),
        root.findViewById(R.id.divider_three),
        root.findViewById(R.id.divider_four),
        root.findViewById(R.id.divider_five),
        root.findViewById(R.id.divider_six),
        root.findViewById(R.id.divider_seven),
        root.findViewById(R.id.divider_eight),
        root.findViewById(R.id.spacer),
        root.findViewById(R.id.spacer_two));
  }

  /**
   * The runtime calls this whenever pending bindings run. The layout has nothing bound, so
   * returning without touching any view is the whole job, and values set on the views elsewhere
   * stay as they are.
   */
  @Override
  protected void executeBindings() {
  }
}
