/*
 * Holds final references to the views of the purchase layout, so screen code can reach each view
 * through a field instead of looking it up. The fields are grouped as cards, guidelines, columns,
 * headings, price and feature texts, dividers and spacers. The class is abstract: the mapper
 * builds its ActivityPurchaseBindingImpl subclass from a tagged root view, and that subclass
 * supplies every view to the constructor. Screen code normally calls the one-argument inflate,
 * which inflates the layout through the data binding library and returns the result typed as this
 * class.
 */
package app.databinding.purchase;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.youth.banner.Banner;

public abstract class ActivityPurchaseBinding extends ViewDataBinding {
  /**
   * Each field is final, so it is set once by the constructor and never reassigned.
   */
  public final Banner banner;

  public final TextView titleText;

  public final TextView subtitleText;

  /**
   * Section containers of the layout; the six detail cards further down share this type.
   */
  public final ConstraintLayout headerCard;

  public final ConstraintLayout priceCard;

  public final ConstraintLayout featureCard;

  public final ConstraintLayout bonusCard;

  public final ConstraintLayout footerCard;

  public final ConstraintLayout summaryCard;

  public final ConstraintLayout actionCard;

  /**
   * Guidelines only position other views and draw nothing themselves, so these fields matter only
   * to code that moves a guideline at run time.
   */
  public final Guideline guidelineStart;

  public final Guideline guidelineEnd;

  public final Guideline guidelineTop;

  public final Guideline guidelineBottom;

  public final Guideline guidelineLeft;

  public final Guideline guidelineRight;

  public final ImageView logoImage;

  public final LinearLayout footerLayout;

  public final ConstraintLayout detailCard;

  public final ConstraintLayout detailCardTwo;

  public final ConstraintLayout detailCardThree;

  public final ConstraintLayout detailCardFour;

  public final ConstraintLayout detailCardFive;

  public final ConstraintLayout detailCardSix;

  public final LinearLayout leftColumn;

  public final LinearLayout rightColumn;

  /**
   * Ten headings, named One to Ten in the order the constructor receives them.
   */
  public final TextView headingOne;

  public final TextView headingTwo;

  public final TextView headingThree;

  public final TextView headingFour;

  public final TextView headingFive;

  public final TextView headingSix;

  public final TextView headingSeven;

  public final TextView headingEight;

  public final TextView headingNine;

  public final TextView headingTen;

  public final TextView priceText;

  public final TextView oldPriceText;

  public final TextView discountText;

  public final TextView descriptionText;

  /**
   * Five feature texts, likewise numbered in constructor order.
   */
  public final TextView featureTextOne;

  public final TextView featureTextTwo;

  public final TextView featureTextThree;

  public final TextView featureTextFour;

  public final TextView featureTextFive;

  public final TextView buttonText;

  public final TextView buyText;

  public final TextView restoreText;

  public final TextView termsText;

  public final TextView privacyText;

  public final TextView currencyText;

  public final TextView periodText;

  public final TextView bonusText;

  public final TextView noteText;

  /**
   * Typed as plain View, so only View methods such as setVisibility apply without a cast.
   */
  public final View divider;

  public final View dividerTwo;

  public final View dividerThree;

  public final View dividerFour;

  public final View dividerFive;

  public final View dividerSix;

  public final View dividerSeven;

  public final View dividerEight;

  public final View spacer;

  public final View spacerTwo;

  /**
   * Takes the binding component, the root and the count of observed local fields for the base
   * class, then one argument per view in field order. A subclass must pass the views in exactly
   * that order. Many of them share a type, so a swapped pair would still compile and silently wire
   * the wrong view to a field.
   */
  protected ActivityPurchaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Banner banner, TextView titleText, TextView subtitleText, ConstraintLayout headerCard,
      ConstraintLayout priceCard, ConstraintLayout featureCard, ConstraintLayout bonusCard,
      ConstraintLayout footerCard, ConstraintLayout summaryCard, ConstraintLayout actionCard,
      Guideline guidelineStart, Guideline guidelineEnd, Guideline guidelineTop,
      Guideline guidelineBottom, Guideline guidelineLeft, Guideline guidelineRight,
      ImageView logoImage, LinearLayout footerLayout, ConstraintLayout detailCard,
      ConstraintLayout detailCardTwo, ConstraintLayout detailCardThree,
      ConstraintLayout detailCardFour, ConstraintLayout detailCardFive,
      ConstraintLayout detailCardSix, LinearLayout leftColumn, LinearLayout rightColumn,
      TextView headingOne, TextView headingTwo, TextView headingThree, TextView headingFour,
      TextView headingFive, TextView headingSix, TextView headingSeven, TextView headingEight,
      TextView headingNine, TextView headingTen, TextView priceText, TextView oldPriceText,
      TextView discountText, TextView descriptionText, TextView featureTextOne,
      TextView featureTextTwo, TextView featureTextThree, TextView featureTextFour,
      TextView featureTextFive, TextView buttonText, TextView buyText, TextView restoreText,
      TextView termsText, TextView privacyText, TextView currencyText, TextView periodText,
      TextView bonusText, TextView noteText, View divider, View dividerTwo, View dividerThree,
      View dividerFour, View dividerFive, View dividerSix, View dividerSeven, View dividerEight,
      View spacer, View spacerTwo) {
    // The base ViewDataBinding keeps the root and the component; the views are stored here after
    // it returns.
    super(_bindingComponent, _root, _localFieldCount);
    this.banner = banner;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.headerCard = headerCard;
    this.priceCard = priceCard;
    this.featureCard = featureCard;
    this.bonusCard = bonusCard;
    this.footerCard = footerCard;
    this.summaryCard = summaryCard;
    this.actionCard = actionCard;
    this.guidelineStart = guidelineStart;
    this.guidelineEnd = guidelineEnd;
    this.guidelineTop = guidelineTop;
    this.guidelineBottom = guidelineBottom;
    this.guidelineLeft = guidelineLeft;
    this.guidelineRight = guidelineRight;
    this.logoImage = logoImage;
    this.footerLayout = footerLayout;
    this.detailCard = detailCard;
    this.detailCardTwo = detailCardTwo;
    this.detailCardThree = detailCardThree;
    this.detailCardFour = detailCardFour;
    this.detailCardFive = detailCardFive;
    this.detailCardSix = detailCardSix;
    this.leftColumn = leftColumn;
    this.rightColumn = rightColumn;
    this.headingOne = headingOne;
    this.headingTwo = headingTwo;
    this.headingThree = headingThree;
    this.headingFour = headingFour;
    this.headingFive = headingFive;
    this.headingSix = headingSix;
    this.headingSeven = headingSeven;
    this.headingEight = headingEight;
    this.headingNine = headingNine;
    this.headingTen = headingTen;
    this.priceText = priceText;
    this.oldPriceText = oldPriceText;
    this.discountText = discountText;
    this.descriptionText = descriptionText;
    this.featureTextOne = featureTextOne;
    this.featureTextTwo = featureTextTwo;
    this.featureTextThree = featureTextThree;
    this.featureTextFour = featureTextFour;
    this.featureTextFive = featureTextFive;
    this.buttonText = buttonText;
    this.buyText = buyText;
    this.restoreText = restoreText;
    this.termsText = termsText;
    this.privacyText = privacyText;
    this.currencyText = currencyText;
    this.periodText = periodText;
    this.bonusText = bonusText;
    this.noteText = noteText;
    this.divider = divider;
    this.dividerTwo = dividerTwo;
    this.dividerThree = dividerThree;
    this.dividerFour = dividerFour;
    this.dividerFive = dividerFive;
    this.dividerSix = dividerSix;
    this.dividerSeven = dividerSeven;
    this.dividerEight = dividerEight;
    this.spacer = spacer;
    this.spacerTwo = spacerTwo;
  }

  public static ActivityPurchaseBinding inflate(LayoutInflater inflater) {
    // DataBindingUtil.getDefaultComponent returns whatever component was registered as the
    // default, which is null when none was set.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates the purchase layout using the given binding component.
   */
  @Deprecated
  public static ActivityPurchaseBinding inflate(LayoutInflater inflater,
      Object component) {
    // A null parent with attachToParent false gives a root that is not yet attached, so the caller
    // must attach it, for example through setContentView(binding.getRoot()). The cast holds
    // because, for this layout, the mapper returns an ActivityPurchaseBindingImpl when the root's
    // tag matches.
    return (ActivityPurchaseBinding) ViewDataBinding.inflateInternal(inflater, com.modsforminecraft.mcpeaddons.R.layout.activity_purchase, null, false, component);
  }
}
