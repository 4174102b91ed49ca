/*
 * Lists the selection groups of a combo, each as a caption over a grid of the products it allows,
 * and records the product picked in each ComboSelection. Product objects are resolved once per
 * selection from the cart's menu and cached on the selection. Picking a product notifies the
 * listener and, when the product has modifiers, opens one ModifiersDialog with this adapter as its
 * callback. selectedProduct and processingModifiers hold the dialog's target from its opening
 * until the accept or cancel callback.
 */
package com.garbevia.bestring.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbevia.bestring.R;
import com.garbevia.bestring.dialogs.standalone.ModifiersDialog;
import com.garbevia.bestring.models.ComboSelection;
import com.garbevia.bestring.models.Modifier;
import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.widgets.ExpandedGridView;

import java.util.ArrayList;
import java.util.List;

public class ComboSelectionsAdapter extends RecyclerView.Adapter<ComboSelectionsAdapter.ViewHolder> implements ModifiersDialog.ModifiersDialogListener {

  public static class ViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.selection_text)
    public TextView textView;
    @BindView(R.id.selection_items)
    public ExpandedGridView selectionItemsView;

    public ViewHolder(View view) {
      super(view);
      ButterKnife.bind(this, view);
    }
  }

  /**
   * Called whenever a product becomes selected, both on a click and when a bind finds an earlier
   * choice.
   */
  public interface ComboSelectionsAdapterListener {
    void onComboSelectionProductSelected();
  }

  private List<ComboSelection> comboSelections;
  private Context context;
  private Product selectedProduct;
  /**
   * True while a modifiers dialog is open; further clicks still change the selection but do not
   * open a second dialog until a callback clears it.
   */
  private boolean processingModifiers;
  private ComboSelectionsAdapterListener comboSelectionsAdapterListener;

  public ComboSelectionsAdapter(Context context, List<ComboSelection> comboSelections, ComboSelectionsAdapterListener comboSelectionsAdapterListener) {
    this.context = context;
    this.comboSelections = comboSelections;
    this.comboSelectionsAdapterListener = comboSelectionsAdapterListener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_standalone_combo_selection, parent, false));
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    holder.textView.setText(comboSelections.get(position).getDisplayText());

    final ComboSelection comboSelection = comboSelections.get(position);

    // Product ids are resolved to Product objects only on the first bind, and the list is kept on
    // the selection so later binds and clicks index the same objects.
    if (comboSelection.getLoadedProducts() == null) {
      comboSelection.setLoadedProducts(new ArrayList<Product>());
      for (Long productId : comboSelection.getProducts()) {
        comboSelection.getLoadedProducts().add(ShoppingCart.getInstance().getMenu().getProductMap().get(productId).getProduct());
      }
    }

    // A new grid adapter is built on each bind over the cached product list, so grid positions
    // match indices in getLoadedProducts.
    ComboSelectionProductAdapter productsAdapter = new ComboSelectionProductAdapter(context, comboSelection.getLoadedProducts());
    holder.selectionItemsView.setAdapter(productsAdapter);

    // Restores the checked grid cell for a choice made earlier and reports it to the listener
    // again, so the caller sees the restored state after a rebind.
    if (comboSelection.getSelectedProduct() != null) {
      int productPosition = comboSelection.getLoadedProducts().indexOf(comboSelection.getSelectedProduct());
      holder.selectionItemsView.setItemChecked(productPosition, true);
      comboSelectionsAdapterListener.onComboSelectionProductSelected();
    }

    holder.selectionItemsView.setOnItemClickListener((parent, view, productPosition, id) -> {
      // Switching to a different product clears the modifiers picked for the one left behind, so
      // they do not stay on a product that is no longer chosen.
      if (comboSelection.getSelectedProduct() != null && !comboSelection.getSelectedProduct().equals(comboSelection.getLoadedProducts().get(productPosition))) {
        // if another product has modifiers selected, then reset them.
        if (comboSelection.getSelectedProduct().getModifiers() != null) {
          comboSelection.getSelectedProduct().setSelectedModifiers(null);
        }
      }

      comboSelection.setSelectedProduct(comboSelection.getLoadedProducts().get(productPosition));

      comboSelectionsAdapterListener.onComboSelectionProductSelected();

      // The dialog opens only for products with a non-empty modifier list; the current selected
      // modifiers are passed in so earlier choices show as picked.
      if (comboSelection.getLoadedProducts().get(productPosition).getModifiers() != null && comboSelection.getLoadedProducts().get(productPosition).getModifiers().size() > 0) {
        if (!processingModifiers) {
          processingModifiers = true; // ensure that only one standalone modifiers dialog gets created
          selectedProduct = comboSelection.getLoadedProducts().get(productPosition);

          ModifiersDialog modifiersDialog = ModifiersDialog.newInstance(selectedProduct.getDisplayName(), (ArrayList<Modifier>) selectedProduct.getModifiers(), (ArrayList<Modifier>) selectedProduct.getSelectedModifiers(), ComboSelectionsAdapter.this);
          // The context must be an Activity for this cast; the dialog is shown through the
          // framework fragment manager.
          modifiersDialog.show(((Activity) context).getFragmentManager(), "ModifiersDialog");
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return comboSelections.size();
  }

  @Override
  public void onModifiersCancelled() {
    processingModifiers = false;
  }

  @Override
  public void onModifierAccepted(ArrayList<Modifier> selectedModifiers) {
    // A non-null result is copied into a new list on the product, while null clears its selected
    // modifiers; both paths then reset the dialog state so the next click can open a dialog.
    if (selectedModifiers != null) {
      selectedProduct.setSelectedModifiers(new ArrayList<Modifier>());
      selectedProduct.getSelectedModifiers().addAll(selectedModifiers);
    } else {
      selectedProduct.setSelectedModifiers(null);
    }

    selectedProduct = null;
    processingModifiers = false;
  }
}
