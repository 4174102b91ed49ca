/*
 * Lets staff change the quantity of one shopping cart line or, once the menu's admin code is
 * typed, move some of its units into a spilled, complimentary, employee-discounted or voided line.
 * onCreateDialog reads the cart index from the arguments and captures the item and its starting
 * quantity. The plus and minus buttons edit itemQuantity, and OK runs modifyShoppingCartItem. That
 * method changes the shared ShoppingCart singleton directly and, when the cart is a tab, also
 * persists through TabProductDao and refreshes the tab. The hosting activity must implement
 * ModifyShoppingCartItemDialogListener, because onAttach casts it and OK paths report back through
 * it.
 */
package com.garbevia.bestring.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbevia.bestring.R;
import com.garbevia.bestring.daos.TabDao;
import com.garbevia.bestring.daos.TabProductDao;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.models.DisplayProduct;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;
import com.garbevia.bestring.models.Tab;
import com.garbevia.bestring.models.TabProduct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ModifyShoppingCartItemDialog extends DialogFragment {

    /**
     * Argument key for the cart index, written by newInstance and read back in onCreateDialog.
     */
    protected static final String ARG_POSITION = "position";

    @BindView(R.id.label_item_quantity) TextView itemQuantityLabel;
    @BindView(R.id.item_quantity) TextView itemQuantityView;
    @BindView(R.id.admin_code) EditText adminCodeInput;
    @BindView(R.id.admin_code_holder) LinearLayout adminCodeHolder;
    @BindView(R.id.radio_group) RadioGroup radioGroup;
    @BindView(R.id.item_quantity_holder) LinearLayout itemQuantityHolder;

    /**
     * Starts false and is set only when the admin code matches; it selects which branch of
     * modifyShoppingCartItem runs and caps the increase button.
     */
    protected boolean isChangeStatus;
    /**
     * Captured once at creation; when true, every cart change is also written through
     * TabProductDao, which relies on cart items being TabProduct instances.
     */
    protected boolean isTab;
    protected ShoppingCartItem item;
    /**
     * Working count edited by the buttons: in quantity mode it is the new total for the line, in
     * status mode it is the number of units to move.
     */
    protected int itemQuantity;

    /**
     * The dialog cannot be cancelled by back or outside taps, so it closes only through its
     * buttons; position must still be a valid cart index when onCreateDialog runs, or the list
     * lookup throws.
     */
    public static ModifyShoppingCartItemDialog newInstance(int position) {
        ModifyShoppingCartItemDialog modifyShoppingCartItemDialog = new ModifyShoppingCartItemDialog();
        modifyShoppingCartItemDialog.setCancelable(false);
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        modifyShoppingCartItemDialog.setArguments(args);
        return modifyShoppingCartItemDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int position = getArguments().getInt(ARG_POSITION);
        // This is the live cart object, not a copy made here, so every later setter call changes
        // the cart itself.
        item = ShoppingCart.getInstance().getShoppingCartItems().get(position);
        itemQuantity = item.getQuantity();
        isTab = ShoppingCart.getInstance().isCurrentlyTab();

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_modify_shopping_cart_item, null);
        ButterKnife.bind(this, view);
        itemQuantityView.setText(String.valueOf(itemQuantity));

        // The admin box is shown only for regular-price lines, so discounted or voided lines can
        // only have their quantity changed, and status mode always starts from a REGULAR_PRICE
        // item.
        if (item.getStatus() != ProductStatus.REGULAR_PRICE) {
            adminCodeHolder.setVisibility(View.GONE);
        } else {
            // Entering the admin code switches the dialog to changing the item's status
            adminCodeInput.addTextChangedListener(
              new TextWatcher() {
                  @Override
                  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                  }

                  @Override
                  public void onTextChanged(CharSequence s, int start, int before, int count) {
                  }

                  @Override
                  public void afterTextChanged(Editable s) {
                      // Checked after every keystroke, so the switch happens as soon as the full
                      // text equals the menu's admin code; it hides the box and keyboard, relabels
                      // the count, and reveals the status options.
                      if (s.toString().equals(ShoppingCart.getInstance().getMenu().getAdminCode())) {
                          isChangeStatus = true;
                          adminCodeHolder.setVisibility(View.GONE);
                          InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                          if (inputMethodManager != null){
                              inputMethodManager.hideSoftInputFromWindow(adminCodeInput.getWindowToken(), 0);
                          }
                          itemQuantityLabel.setText(getString(R.string.label_apply_to));
                          // Reset to 1 because in status mode the number counts units to move
                          // rather than the line's new total.
                          itemQuantity = 1;
                          itemQuantityView.setText(String.valueOf(itemQuantity));
                          radioGroup.setVisibility(View.VISIBLE);
                          itemQuantityHolder.setOrientation(LinearLayout.HORIZONTAL);
                          itemQuantityHolder.setGravity(Gravity.START);
                      }
                  }
              }); }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(item.getProduct().getDisplayName()).setView(view);
        return builder.create();
    }

    private ModifyShoppingCartItemDialogListener listener;
    
    public interface ModifyShoppingCartItemDialogListener {
        void onModifyShoppingCartItem(DialogFragment dialog);
    }

    /**
     * Throws ClassCastException if the activity does not implement the listener interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (ModifyShoppingCartItemDialogListener) activity;
    }

    @OnClick(R.id.btn_ok)
    void onOKClick() {
        modifyShoppingCartItem();
    }

    @OnClick(R.id.btn_cancel)
    void onCancelClick() {
        dismiss();
    }

    /**
     * Unbounded in quantity mode; in status mode it stops at the line's current quantity, e.g.
     * with 3 units it goes 1, 2, 3 and then ignores further taps.
     */
    @OnClick(R.id.btn_increase)
    void onIncreaseClick() {
        if (!isChangeStatus || itemQuantity < item.getQuantity()) {
            ++itemQuantity;
            itemQuantityView.setText(String.valueOf(itemQuantity));
        }
    }

    /**
     * Stops at 0; zero means remove the line in quantity mode and apply nothing in status mode.
     */
    @OnClick(R.id.btn_decrease)
    void onDecreaseClick() {
        if (itemQuantity > 0) {
            --itemQuantity;
            itemQuantityView.setText(String.valueOf(itemQuantity));
        }
    }

    protected void modifyShoppingCartItem() {
        if (!isChangeStatus) {
            // Custom products skip the menu counter; others shift it by the change, e.g. going
            // from 2 to 5 adds 3 and going from 4 to 0 subtracts 4.
            if (item.getProduct().getProductClass() != ProductClass.CUSTOM) {
                DisplayProduct displayProduct = ShoppingCart.getInstance().getMenu().getProductMap().get(item.getProduct().getId());
                int counterDelta = itemQuantity - item.getQuantity();
                displayProduct.setCounter(displayProduct.getCounter() + counterDelta);
            }

            if (itemQuantity == 0) {
                ShoppingCart.getInstance().getShoppingCartItems().remove(item);

                if (isTab) {
                    new TabProductDao(getActivity()).delete((TabProduct) item);
                    updateTab();
                }
            } else {
                // The line keeps one adding timestamp per unit: growing appends the current time
                // once per new unit, shrinking drops the newest ones, e.g. 2 to 4 appends two
                // entries.
                if (item.getQuantity() < itemQuantity) {
                    for (int i = item.getQuantity(); i < itemQuantity; i++) {
                        item.getAddingTimestamps().add(Calendar.getInstance().getTimeInMillis());
                    }
                } else if (item.getQuantity() > itemQuantity) {
                    for (int i = itemQuantity; i < item.getQuantity(); i++) {
                        item.getAddingTimestamps().remove(item.getAddingTimestamps().size() - 1);
                    }
                }

                item.setQuantity(itemQuantity);

                // Only the first discount is updated; its amount becomes the total of a fresh item
                // carrying just this product and quantity minus the line's current total.
                if (item.getStatus() == ProductStatus.DISCOUNTED) {
                    OrderItemDiscount discount = item.getDiscounts().get(0);

                    ShoppingCartItem itemAfterModification = new ShoppingCartItem();
                    itemAfterModification.setProduct(item.getProduct());
                    itemAfterModification.setQuantity(itemQuantity);
                    BigDecimal discountAmount = itemAfterModification.getTotalPrice().subtract(item.getTotalPrice());
                    discount.setAmountRedeemed(discountAmount);
                    discount.setAmount(discountAmount);
                }

                // Tab lines are saved after the in-memory change, then updateTab reloads and
                // writes back the tab.
                if (isTab) {
                    new TabProductDao(getActivity()).update((TabProduct) item);
                    updateTab();
                }
            }

            listener.onModifyShoppingCartItem(this);
        } else {
            // With zero units or no option chosen the dialog just closes, and the listener is not
            // called.
            if (itemQuantity == 0 || radioGroup.getCheckedRadioButtonId() == -1) {
                dismiss();
            } else {
                boolean isMerged = false;
                BigDecimal newUnitPrice = null;
                BigDecimal newDigitalUnitPrice = null;
                double discountRate = 0;

                ProductStatus statusToBeApplied = null;
                DiscountType discountToBeApplied = null;

                // Each option sets the target status, new unit prices, discount type and rate; for
                // the employee discount with a rate of 20 and a unit price of 5.00, the discount
                // is 1.000 and the new price 4.000.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.option_spill:
                        statusToBeApplied = ProductStatus.DISCOUNTED;
                        newUnitPrice = BigDecimal.ZERO;
                        newDigitalUnitPrice = BigDecimal.ZERO;
                        discountToBeApplied = DiscountType.SPILLED;
                        discountRate = 100;
                        break;
                    case R.id.option_comp:
                        statusToBeApplied = ProductStatus.DISCOUNTED;
                        newUnitPrice = BigDecimal.ZERO;
                        newDigitalUnitPrice = BigDecimal.ZERO;
                        discountToBeApplied = DiscountType.COMPLIMENTARY;
                        discountRate = 100;
                        break;
                    case R.id.option_discount:
                        statusToBeApplied = ProductStatus.DISCOUNTED;
                        discountRate = ShoppingCart.getInstance().getMenu().getEmployeeDiscountPercentage();
                        BigDecimal discountAmount = item.getUnitPrice().multiply(BigDecimal.valueOf(discountRate / 100));
                        newUnitPrice = item.getUnitPrice().subtract(discountAmount);
                        BigDecimal digitalDiscountAmount = item.getDigitalUnitPrice().multiply(BigDecimal.valueOf(discountRate / 100));
                        newDigitalUnitPrice = item.getDigitalUnitPrice().subtract(digitalDiscountAmount);
                        discountToBeApplied = DiscountType.EMPLOYEE_DISCOUNTED;
                        break;
                    case R.id.option_void:
                        statusToBeApplied = ProductStatus.VOIDED;
                        newUnitPrice = BigDecimal.ZERO;
                        newDigitalUnitPrice = BigDecimal.ZERO;
                        discountToBeApplied = null;
                        break;
                }

                // Merge into an existing item with the same product, status and discount type
                for (ShoppingCartItem anotherItem : ShoppingCart.getInstance().getShoppingCartItems()) {
                    // A match needs the same product and target status, and for discounted lines
                    // exactly one discount of the same type; since the edited line is
                    // REGULAR_PRICE and the target never is, it cannot match itself.
                    if (anotherItem.getProduct().equals(item.getProduct()) &&
                        anotherItem.getStatus() == statusToBeApplied &&
                        (statusToBeApplied != ProductStatus.DISCOUNTED ||
                        anotherItem.getDiscounts().size() == 1 &&
                             anotherItem.getDiscounts().get(0).getType() == discountToBeApplied)) {
                        // The moved units are added to the matching line and its discount is
                        // recomputed the same way as in quantity mode.
                        anotherItem.setQuantity(anotherItem.getQuantity() + itemQuantity);

                        if (anotherItem.getStatus() == ProductStatus.DISCOUNTED) {
                            OrderItemDiscount discount = anotherItem.getDiscounts().get(0);

                            ShoppingCartItem itemAfterModification = new ShoppingCartItem();
                            itemAfterModification.setProduct(anotherItem.getProduct());
                            itemAfterModification.setQuantity(anotherItem.getQuantity());
                            BigDecimal discountAmount = itemAfterModification.getTotalPrice().subtract(anotherItem.getTotalPrice());
                            discount.setAmountRedeemed(discountAmount);
                            discount.setAmount(discountAmount);
                        }

                        // The last itemQuantity timestamps move to the matching line and the
                        // earlier ones stay, e.g. with 5 stamps and 2 moved, the last two move;
                        // both sides get new lists because subList is only a view.
                        List<Long> sublistOfTimestamps = new ArrayList<>(item.getAddingTimestamps().subList(item.getAddingTimestamps().size() - itemQuantity,
                                                                                                            item.getAddingTimestamps().size()));
                        anotherItem.getAddingTimestamps().addAll(sublistOfTimestamps);
                        item.setAddingTimestamps(new ArrayList<>(item.getAddingTimestamps().subList(0,
                                                                                                    item.getAddingTimestamps().size() - itemQuantity)));
                        isMerged = true;

                        if (isTab) {
                            new TabProductDao(getActivity()).update((TabProduct) anotherItem);
                            updateTab();
                        }

                        // Stops at the first match, so the units are merged into one line only.
                        break;
                    }
                }

                // Moving every unit either drops the now-empty line after a merge or converts the
                // line in place.
                if (itemQuantity == item.getQuantity()) {
                    if (isMerged) {
                        ShoppingCart.getInstance().getShoppingCartItems().remove(item);

                        if (isTab) {
                            new TabProductDao(getActivity()).delete((TabProduct) item);
                            updateTab();
                        }
                    } else {
                        // The total is read before the prices change so the recorded discount
                        // equals the old total minus the new one; the new discount is numbered
                        // after any existing ones.
                        BigDecimal totalPrice = item.getTotalPrice();

                        item.setStatus(statusToBeApplied);
                        item.setUnitPrice(newUnitPrice);
                        item.setDigitalUnitPrice(newDigitalUnitPrice);

                        if (statusToBeApplied == ProductStatus.DISCOUNTED) {
                            OrderItemDiscount discount = new OrderItemDiscount();
                            discount.setType(discountToBeApplied);
                            BigDecimal discountAmount = totalPrice.subtract(item.getTotalPrice());
                            discount.setAmountRedeemed(discountAmount);
                            discount.setAmount(discountAmount);
                            discount.setPercentage(BigDecimal.valueOf(discountRate));
                            discount.setSequence(item.getDiscounts().size() + 1);
                            item.getDiscounts().add(discount);
                        }

                        // Re-sorted because the changed status or price may alter the line's place
                        // under the items' natural ordering.
                        Collections.sort(ShoppingCart.getInstance().getShoppingCartItems());

                        if (isTab) {
                            new TabProductDao(getActivity()).update((TabProduct) item);
                            updateTab();
                        }
                    }
                } else {
                    // A partial move keeps the remainder on the original line, e.g. 5 units with 2
                    // moved leaves 3.
                    item.setQuantity(item.getQuantity() - itemQuantity);

                    if (isTab) {
                        new TabProductDao(getActivity()).update((TabProduct) item);
                        updateTab();
                    }

                    if (!isMerged) {
                        // Built as a TabProduct in both cases; only when isTab is it given the tab
                        // id and saved. Its total is read before status and prices are set, for
                        // the same discount calculation used above.
                        TabProduct newTabProduct = new TabProduct();
                        newTabProduct.setProduct(item.getProduct());
                        newTabProduct.setQuantity(itemQuantity);
                        BigDecimal totalPrice = newTabProduct.getTotalPrice();
                        newTabProduct.setStatus(statusToBeApplied);
                        newTabProduct.setUnitPrice(newUnitPrice);
                        newTabProduct.setDigitalUnitPrice(newDigitalUnitPrice);

                        if (statusToBeApplied == ProductStatus.DISCOUNTED) {
                            OrderItemDiscount discount = new OrderItemDiscount();
                            discount.setType(discountToBeApplied);
                            BigDecimal discountAmount = totalPrice.subtract(newTabProduct.getTotalPrice());
                            discount.setAmountRedeemed(discountAmount);
                            discount.setAmount(discountAmount);
                            discount.setPercentage(BigDecimal.valueOf(discountRate));
                            // Numbered 1 because the new line starts with no discounts.
                            discount.setSequence(1);
                            newTabProduct.getDiscounts().add(discount);
                        }

                        List<Long> sublistOfTimestamps = new ArrayList<>(item.getAddingTimestamps().subList(item.getAddingTimestamps().size() - itemQuantity,
                                                                                                            item.getAddingTimestamps().size()));
                        newTabProduct.getAddingTimestamps().addAll(sublistOfTimestamps);
                        item.setAddingTimestamps(new ArrayList<>(item.getAddingTimestamps().subList(0,
                                                                                                    item.getAddingTimestamps().size() - itemQuantity)));

                        ShoppingCart.getInstance().getShoppingCartItems().add(newTabProduct);
                        Collections.sort(ShoppingCart.getInstance().getShoppingCartItems());

                        if (isTab) {
                            newTabProduct.setTabId(ShoppingCart.getInstance().getTab().getId());
                            new TabProductDao(getActivity()).save(newTabProduct);
                            updateTab();
                        }
                    }
                }

                // Reached after any applied status change, whether merged, converted or split.
                listener.onModifyShoppingCartItem(this);
            }
        }
    }

    /**
     * Looks up the stored tab matching the cart's current tab with eager fetching and writes it
     * back; each TabProduct save, update or delete above is followed by this call.
     */
    private void updateTab() {
        Tab tabExample = ShoppingCart.getInstance().getTab();
        TabDao tabDao = new TabDao(getActivity(), FetchType.EAGER);
        Tab updatedTab = tabDao.findOneByExample(tabExample);
        tabDao.update(updatedTab);
    }
}
