/*
 * Holds one menu product as read from JSON, and works out its cash and digital prices and tax
 * rates from the tax settings of the menu in the ShoppingCart singleton. Every pricing method
 * reads ShoppingCart.getInstance().getMenu() on each call, so a menu must be loaded first, and
 * results change when that menu changes. The net price, price change and suggested price methods
 * share one formula: price × 100 / (100 + rate). Combo selections and modifier lists are carried
 * along for ShoppingCartItem to price.
 */
package com.garbevia.bestring.models;

import android.util.Pair;

import com.garbevia.bestring.enums.PrinterType;
import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.enums.TaxType;
import com.garbevia.bestring.utils.Constants;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Stack;

public class Product extends BaseModel{

	private long menuId;
	private String displayName;
	private String description;
	/**
	 * Gson maps the JSON "price" key onto this field, and every derived price below starts from
	 * it; under an inclusive menu it is the amount that already contains tax.
	 */
	@SerializedName("price")
	private BigDecimal displayPrice; //raw price
	private double taxRate;
	private PrinterType printerType;
	/**
	 * Extra amount this product adds when it is a combo component; ShoppingCartItem adds it, raw
	 * or made net through getAdjustedPriceChange, on top of the combo's base price.
	 */
	private BigDecimal priceChange;
	private BigDecimal productCatalogSuggestedPrice;

	private Long[] attributes; // attribute ids
	private Stack<Pair<String, String>> attributesSelected; // selected attribute pairs
	private List<ComboSelection> selections;
	private List<Long> modifierIds;
	private List<Modifier> modifiers;
	private List<Modifier> selectedModifiers;
	
	private ProductClass productClass;
	
	public Product(){}

	public long getMenuId() {
		return menuId;
	}

	public void setMenuId(long menuId) {
		this.menuId = menuId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getDisplayPrice() {
		return displayPrice;
	}

	/**
	 * Returns the net price when the menu tax type is INCLUSIVE, or when tax by payment type is on
	 * and cash tax is INCLUSIVE; otherwise returns the raw displayPrice.
	 */
	public BigDecimal getPrice() {
		if (ShoppingCart.getInstance().getMenu().getMenuTaxType() == TaxType.INCLUSIVE ||
				(ShoppingCart.getInstance().getMenu().isTaxByPaymentTypeEnabled() &&
						ShoppingCart.getInstance().getMenu().getCashTaxType() == TaxType.INCLUSIVE)) {
			return getTaxInclusivePrice();
        } else if (ShoppingCart.getInstance().getMenu().isTaxByPaymentTypeEnabled() &&
				ShoppingCart.getInstance().getMenu().getCashTaxType() == TaxType.NO_TAX) {
			return displayPrice;
		} else {
			return displayPrice;
		}
	}

	/**
	 * Looks only at the digital tax type: the raw price for NO_TAX or EXCLUSIVE, the net price for
	 * anything else.
	 */
	public BigDecimal getDigitalPrice() {
		if (ShoppingCart.getInstance().getMenu().getDigitalTaxType() == TaxType.NO_TAX
				|| ShoppingCart.getInstance().getMenu().getDigitalTaxType() == TaxType.EXCLUSIVE) {
			return displayPrice;
		} else {
			return getTaxInclusivePrice();
		}
	}

	/**
	 * Removes the tax contained in displayPrice at six decimals, HALF_UP. Example: 10.80 at rate 8
	 * gives 1080 / 108 = 10.000000. A null displayPrice throws NullPointerException.
	 */
	public BigDecimal getTaxInclusivePrice() {
		return displayPrice.multiply(Constants.BIG_DECIMAL_HUNDRED).divide(Constants.BIG_DECIMAL_HUNDRED.add(BigDecimal.valueOf(taxRate)), 6, RoundingMode
				.HALF_UP);
	}

	public void setDisplayPrice(BigDecimal displayPrice) {
		this.displayPrice = displayPrice;
	}

	/**
	 * Applies the same net-of-tax formula to priceChange, but with the caller's rate, which for
	 * combo components is the combo's rate. It does this only when the menu tax type is INCLUSIVE
	 * and does not look at the cash or digital settings.
	 */
	public BigDecimal getAdjustedPriceChange(double taxRate) {
		if (ShoppingCart.getInstance().getMenu().getMenuTaxType() == TaxType.INCLUSIVE) {
			return priceChange.multiply(Constants.BIG_DECIMAL_HUNDRED).divide(Constants.BIG_DECIMAL_HUNDRED.add(BigDecimal.valueOf(taxRate)), 6, RoundingMode
					.HALF_UP);
		} else {
			return priceChange;
		}
	}

	public BigDecimal getPriceChange() {
		return priceChange;
	}

	public void setPriceChange(BigDecimal priceChange) {
		this.priceChange = priceChange;
	}

	public BigDecimal getProductCatalogSuggestedPrice() {
		return productCatalogSuggestedPrice;
	}

	/**
	 * Works like getAdjustedPriceChange, but on the catalog suggested price, with the same
	 * INCLUSIVE-only rule.
	 */
	public BigDecimal getAdjustedSuggestedPrice(double taxRate) {
		if (ShoppingCart.getInstance().getMenu().getMenuTaxType() == TaxType.INCLUSIVE) {
			return productCatalogSuggestedPrice.multiply(Constants.BIG_DECIMAL_HUNDRED).divide(Constants.BIG_DECIMAL_HUNDRED.add(BigDecimal.valueOf(taxRate)), 6,
					RoundingMode
					.HALF_UP);
		} else {
			return productCatalogSuggestedPrice;
		}
	}

	public void setProductCatalogSuggestedPrice(BigDecimal productCatalogSuggestedPrice) {
		this.productCatalogSuggestedPrice = productCatalogSuggestedPrice;
	}

	public double getTaxRate() {
		return taxRate;
	}

	/**
	 * Rate used for digital payments; it is 0 when the digital tax type is NO_TAX, so any tax
	 * computed from it is zero.
	 */
	public double getDigitalTaxRate() {
		if (ShoppingCart.getInstance().getMenu().getDigitalTaxType() == TaxType.NO_TAX) {
			return 0D;
		} else {
			return taxRate;
		}
	}

	public ProductClass getProductClass() {
		return productClass;
	}

	public void setProductClass(ProductClass productClass) {
		this.productClass = productClass;
	}
	

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}

	public PrinterType getPrinterType() {
		return printerType;
	}

	public void setPrinterType(PrinterType printerType) {
		this.printerType = printerType;
	}

	public Long[] getAttributes() {
		return attributes;
	}

	public void setAttributes(Long[] attributes) {
		this.attributes = attributes;
	}

	public Stack<Pair<String, String>> getAttributesSelected() {
		return attributesSelected;
	}

	public void setAttributesSelected(Stack<Pair<String, String>> attributesSelected) {
		this.attributesSelected = attributesSelected;
	}

	public List<ComboSelection> getSelections() {
		return selections;
	}

	public void setSelections(List<ComboSelection> selections) {
		this.selections = selections;
	}

	public List<Long> getModifierIds() {
		return modifierIds;
	}

	public void setModifierIds(List<Long> modifierIds) {
		this.modifierIds = modifierIds;
	}

	public List<Modifier> getModifiers() {
		return modifiers;
	}

	public void setModifiers(List<Modifier> modifiers) {
		this.modifiers = modifiers;
	}

	public List<Modifier> getSelectedModifiers() {
		return selectedModifiers;
	}

	public void setSelectedModifiers(List<Modifier> selectedModifiers) {
		this.selectedModifiers = selectedModifiers;
	}

	/**
	 * Builds a new Product from the listed fields only, so price change, suggested price and the
	 * modifier lists stay null. The attributes array, the selected-attribute stack and the
	 * selections list are the same objects, so changing them through either product affects both.
	 */
	public Product copy() {
		Product product = new Product();
		product.setDescription(getDescription());
		product.setDisplayName(getDisplayName());
		product.setDisplayPrice(getDisplayPrice());
		product.setMenuId(getMenuId());
		product.setTaxRate(getTaxRate());
		product.setPrinterType(getPrinterType());
		product.setAttributes(getAttributes());
		product.setAttributesSelected(getAttributesSelected());
		product.setProductClass(getProductClass());
		product.setSelections(getSelections());
		return product;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof  Product){
			Product other = (Product) o;
			if (other.getId() == getId() && other.getDisplayName().equals(getDisplayName()) && other.getPrice().equals(getPrice())){
				return true;
			}else {
				return false;
			}
		}
		return false;
	}
}
