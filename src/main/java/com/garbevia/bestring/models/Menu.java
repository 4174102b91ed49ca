package com.garbevia.bestring.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbevia.bestring.enums.MenuCurrency;
import com.garbevia.bestring.enums.OrderSendingType;
import com.garbevia.bestring.enums.TaxType;
import com.garbevia.bestring.enums.TenderType;
import com.garbevia.bestring.utils.Constants;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * A menu that the server returns for display on the app
 */
public class Menu extends BaseModel {

    /**
     * The name of this menu
     */
    private String name;

    /**
     * Whether or not this menu has been archived
     */
    private boolean archived;

    /**
     * The ID of the location this menu is associated with
     */
    private long locationId;

    /**
     * The tip settings for this menu
     */
    private TipSettings tipSettings;

    /**
     * Whether or not tab is enabled for this menu
     */
    private boolean tabEnabled;

    /**
     * Whether or not cloud tab is enabled for this menu
     */
    private boolean cloudTabEnabled;

    /**
     * Whether or not a service fee is enabled for this menu
     */
    private boolean serviceFeeEnabled;

    /**
     * The tax rate for the service fee
     */
    private double serviceFeeTaxRate;

    /**
     * Stored as a double exactly as received; this class applies no discount itself. It is 0 when
     * the payload omits it.
     */
    private double employeeDiscountPercentage;

    /**
     * Whether or not tax-by-payment-type is enabled
     */
    @SerializedName("ignoringThisVariableUntilThisCanBeRemoved")
    private boolean taxByPaymentTypeEnabled;

    /**
     * The type of tax this menu uses by default
     */
    private TaxType menuTaxType;

    /**
     * The type of tax this menu uses if they are paying with cash
     */
    private TaxType cashTaxType;

    /**
     * The type of tax this menu uses if they are paying with non-cash
     */
    private TaxType digitalTaxType;

    /**
     * The type of sending this menu uses
     */
    private OrderSendingType orderSendingType;

    /**
     * The admin code for this menu
     */
    private String adminCode;

    /**
     * The cashless admin code for this menu
     */
    private String cashlessAdminCode;

    /**
     * The manager code for this menu
     */
    @SerializedName("voidAdminCode")
    private String managerCode;

    /**
     * Nothing in this class sets this, so it is false whenever the payload leaves it out.
     */
    private boolean pastOrdersManagerCodeRequired;

    /**
     * The tender types that can be selected for a menu
     */
    private transient TenderTypeOptions tenderTypes;

    /**
     * Like the other object and list fields here, this is null when the payload omits it.
     */
    private ReceiptOptions receiptOptions;

    private List<TenderType> openCashDrawerTenders;

    /**
     * This list of categories that the menu has
     */
    private List<Category> categories;

    /**
     * The list of products that this menu has
     */
    private List<Product> products;

    /**
     * The currency that we should display prices in for this menu
     */
    private MenuCurrency currency;

    /**
     * A map of the display products for this menu, indexed by product ID
     */
    private Map<Long, DisplayProduct> productMap;

    /**
     * Nothing in this class builds the maps from the lists. Each is kept exactly as set, so
     * keeping productGroupMap, attributeSetMap and attributeMap in step with their lists falls to
     * whoever sets them.
     */
    private List<ProductGroup> productGroups;

    /**
     * Holds DisplayProduct values, the same value type as productMap.
     */
    private Map<Long, DisplayProduct> productGroupMap;

    private List<AttributeSet> attributeSets;

    private List<Attribute> attributes;

    private Map<Long, AttributeSet> attributeSetMap;

    private Map<Long, Attribute> attributeMap;

    private boolean standaloneEnabled;

    private List<Trait> traits;

    private List<Modifier> modifiers;

    /**
     * Gets the name.
     *
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name The name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets archived.
     *
     * @return Whether or not the menu is archived.
     */
    public boolean isArchived() {
        return archived;
    }

    /**
     * Sets archived.
     *
     * @param archived Whether or not the menu is archived.
     */
    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /**
     * Gets the locationId.
     *
     * @return The locationId.
     */
    public long getLocationId() {
        return locationId;
    }

    /**
     * Sets the locationId.
     *
     * @param locationId The locationId.
     */
    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    /**
     * Gets the settings for tipping for this menu.
     *
     * @return The tipSettings.
     */
    public TipSettings getTipSettings() {
        return tipSettings;
    }

    /**
     * Sets the tipSettings for this menu.
     *
     * @param tipSettings The tipSettings.
     */
    public void setTipSettings(TipSettings tipSettings) {
        this.tipSettings = tipSettings;
    }

    /**
     * Gets the tabEnabled.
     *
     * @return Whether or not tab is enabled.
     */
    public boolean isTabEnabled() {
        return tabEnabled;
    }

    /**
     * Sets the tabEnabled.
     *
     * @param tabEnabled Whether or not tab is enabled.
     */
    public void setTabEnabled(boolean tabEnabled) {
        this.tabEnabled = tabEnabled;
    }

    /**
     * Gets the cloudTabEnabled.
     *
     * @return Whether or not cloud tab is enabled.
     */
    public boolean isCloudTabEnabled() {
        return cloudTabEnabled;
    }

    /**
     * Sets the cloudTabEnabled.
     *
     * @param cloudTabEnabled Whether or not cloud tab is enabled.
     */
    public void setCloudTabEnabled(boolean cloudTabEnabled) {
        this.cloudTabEnabled = cloudTabEnabled;
    }

    /**
     * Gets whether a service fee is enabled or not for this menu
     *
     * @return Whether a service fee is enabled or not
     */
    public boolean isServiceFeeEnabled() { return serviceFeeEnabled; }

    /**
     * Sets whether a service fee is enabled or not for this menu
     */
    public void setServiceFeeEnabled(boolean serviceFeeEnabled) { this.serviceFeeEnabled = serviceFeeEnabled; }

    /**
     * Gets the tax rate for the service fee
     *
     * @return The tax rate for the service fee
     */
    public double getServiceFeeTaxRate() { return serviceFeeTaxRate; }

    /**
     * Sets the tax rate for the service fee
     */
    public void setServiceFeeTaxRate(double serviceFeeTaxRate) { this.serviceFeeTaxRate = serviceFeeTaxRate; }

    /**
     * Gets the percentage discount for employees
     *
     * @return The employeeDiscountPercentage.
     */
    public double getEmployeeDiscountPercentage() {
        return employeeDiscountPercentage;
    }

    /**
     * Sets the employeeDiscountPercentage for this menu
     *
     * @param employeeDiscountPercentage The employee discount percentage.
     */
    public void setEmployeeDiscountPercentage(double employeeDiscountPercentage) {
        this.employeeDiscountPercentage = employeeDiscountPercentage;
    }

    /**
     * Gets whether or not tax-by-payment-type is enabled.
     *
     * @return Whether or not tax-by-payment-type is enabled.
     */

    public boolean isTaxByPaymentTypeEnabled() {
        // Backed by the JSON key "ignoringThisVariableUntilThisCanBeRemoved". A payload that only
        // sends "taxByPaymentTypeEnabled" leaves this false.
        return taxByPaymentTypeEnabled;
    }

    /**
     * Sets whether or not tax-by-payment-type is enabled.
     *
     * @param taxByPaymentTypeEnabled Whether or not tax-by-payment-type is enabled.
     */
    public void setTaxByPaymentTypeEnabled(boolean taxByPaymentTypeEnabled) {
        this.taxByPaymentTypeEnabled = taxByPaymentTypeEnabled;
    }

    /**
     * Gets the menuTaxType.
     *
     * @return The menuTaxType.
     */
    public TaxType getMenuTaxType() {
        return menuTaxType;
    }

    /**
     * Sets the menuTaxType.
     *
     * @param menuTaxType The menuTaxType.
     */
    public void setMenuTaxType(TaxType menuTaxType) {
        this.menuTaxType = menuTaxType;
    }

    /**
     * Gets the cash tax type for this menu.
     *
     * @return The cashTaxType.
     */
    public TaxType getCashTaxType() {
        return cashTaxType;
    }

    /**
     * Sets the cash tax type for this menu.
     *
     * @param cashTaxType The cashTaxType.
     */
    public void setCashTaxType(TaxType cashTaxType) {
        this.cashTaxType = cashTaxType;
    }

    /**
     * Gets the digital tax type for this menu.
     *
     * @return The digitalTaxType.
     */
    public TaxType getDigitalTaxType() {
        return digitalTaxType;
    }

    /**
     * Sets the digital tax type for this menu.
     *
     * @param digitalTaxType The digitalTaxType.
     */
    public void setDigitalTaxType(TaxType digitalTaxType) {
        this.digitalTaxType = digitalTaxType;
    }

    /**
     * Gets the order sending type for this menu.
     *
     * @return The orderSendingType.
     */
    public OrderSendingType getOrderSendingType() {
        return orderSendingType;
    }

    /**
     * Gets the order sending type chosen on this device, falling back to the menu's own.
     */
    public OrderSendingType getLocalOrderSendingType(Context context) {
        // The device-local override lives in a private preference file, separate from the menu
        // payload.
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        // Stored codes: 0 or unset means the menu's own type, 1 is REAL_TIME, 2 is AUTO, 3 is
        // BATCH, and any other value also falls back to the menu. Renumbering these changes the
        // meaning of values already saved on devices.
        switch (sharedPreferences.getInt(Constants.SHARED_PREF_LOCAL_ORDER_SENDING_SETUP, 0)) {
            case 0:
                return getOrderSendingType();
            case 1:
                return OrderSendingType.REAL_TIME;
            case 2:
                return OrderSendingType.AUTO;
            case 3:
                return OrderSendingType.BATCH;
            default:
                return getOrderSendingType();
        }
    }

    /**
     * Sets the order sending type for this menu.
     *
     * @param orderSendingType The orderSendingType.
     */
    public void setOrderSendingType(OrderSendingType orderSendingType) {
        this.orderSendingType = orderSendingType;
    }

    /**
     * Gets the adminCode for this menu.
     *
     * @return The adminCode.
     */
    public String getAdminCode() {
        return adminCode;
    }

    /**
     * Sets the adminCode for this menu.
     *
     * @param adminCode The adminCode.
     */
    public void setAdminCode(String adminCode) {
        this.adminCode = adminCode;
    }

    /**
     * Gets the cashlessAdminCode for this menu.
     *
     * @return The cashlessAdminCode.
     */
    public String getCashlessAdminCode() {
        return cashlessAdminCode;
    }

    /**
     * Sets the cashlessAdminCode for this menu.
     *
     * @param cashlessAdminCode The cashlessAdminCode.
     */
    public void setCashlessAdminCode(String cashlessAdminCode) {
        this.cashlessAdminCode = cashlessAdminCode;
    }

    /**
     * Gets the manager code for this menu.
     *
     * @return The manager code.
     */
    public String getManagerCode() {
        // Gson maps this field to the JSON key "voidAdminCode", not "managerCode".
        return managerCode;
    }

    /**
     * Sets the managerCode for this menu.
     *
     * @param managerCode The managerCode.
     */
    public void setManagerCode(String managerCode) {
        this.managerCode = managerCode;
    }

    public boolean isPastOrdersManagerCodeRequired() {
        return pastOrdersManagerCodeRequired;
    }

    public void setPastOrdersManagerCodeRequired(boolean pastOrdersManagerCodeRequired) {
        this.pastOrdersManagerCodeRequired = pastOrdersManagerCodeRequired;
    }

    /**
     * Gets the tenderTypes for this menu.
     *
     * @return The tenderTypes.
     */
    public TenderTypeOptions getTenderTypes() {
        // The field is transient, so Gson never fills or writes it. It stays null until
        // setTenderTypes is called, and a Menu round-tripped through JSON loses it.
        return tenderTypes;
    }

    /**
     * Sets the tenderTypes for this menu.
     *
     * @param tenderTypes The tenderTypes.
     */
    public void setTenderTypes(TenderTypeOptions tenderTypes) {
        this.tenderTypes = tenderTypes;
    }

    /**
     * Gets the receipt options for this menu
     *
     * @return The receiptOptions
     */
    public ReceiptOptions getReceiptOptions() {
        return receiptOptions;
    }

    /**
     * Sets the receipt options for this menu
     *
     * @param receiptOptions The receiptOptions
     */
    public void setReceiptOptions(ReceiptOptions receiptOptions) { this.receiptOptions = receiptOptions; }

    /**
     * Gets the tender types that would possibly need to open the cash drawer.
     *
     * @return The openCashDrawerTenders.
     */
    public List<TenderType> getOpenCashDrawerTenders() { return openCashDrawerTenders; }

    /**
     * Sets the tender types that would possibly need to open the cash drawer.
     *
     * @param openCashDrawerTenders The openCashDrawerTenders.
     */
    public void setOpenCashDrawerTenders(List<TenderType> openCashDrawerTenders) { this.openCashDrawerTenders = openCashDrawerTenders; }

    /**
     * Gets the categories for this menu.
     *
     * @return The categories.
     */
    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Sets the categories for this menu.
     *
     * @param categories The categories.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    /**
     * Gets the products for this menu.
     *
     * @return The products.
     */
    public List<Product> getProducts() {
        return products;
    }

    /**
     * Sets the products for this menu.
     *
     * @param products The products.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }

    /**
     * Gets the currency for prices on this menu.
     *
     * @return The currency.
     */
    public MenuCurrency getCurrency() {
        return currency;
    }

    /**
     * Sets the currency for prices on this menu.
     *
     * @param currency The currency.
     */
    public void setCurrency(MenuCurrency currency) {
        this.currency = currency;
    }

    /**
     * Gets the productMap for this menu.
     *
     * @return The productMap.
     */
    public Map<Long, DisplayProduct> getProductMap() {
        return productMap;
    }

    /**
     * Sets the productMap for this menu.
     *
     * @param productMap The productMap.
     */
    public void setProductMap(Map<Long, DisplayProduct> productMap) {
        this.productMap = productMap;
    }

    /**
     * Gets the productGroups for this menu.
     *
     * @return The productGroups.
     */
    public List<ProductGroup> getProductGroups() {
        return productGroups;
    }

    /**
     * Sets the productGroups for this menu.
     *
     * @param productGroups The productGroups.
     */
    public void setProductGroups(List<ProductGroup> productGroups) {
        this.productGroups = productGroups;
    }

    /**
     * Gets the productGroupMap for this menu.
     *
     * @return The productGroupMap.
     */
    public Map<Long, DisplayProduct> getProductGroupMap() {
        return productGroupMap;
    }

    /**
     * Sets the productGroupMap for this menu.
     *
     * @param productGroupMap The productGroupMap.
     */
    public void setProductGroupMap(Map<Long, DisplayProduct> productGroupMap) {
        this.productGroupMap = productGroupMap;
    }

    /**
     * Gets the attributeSets for this menu.
     *
     * @return The attributeSets.
     */
    public List<AttributeSet> getAttributeSets() {
        return attributeSets;
    }

    /**
     * Sets the attributeSets for this menu.
     *
     * @param attributeSets The attributeSets.
     */
    public void setAttributeSets(List<AttributeSet> attributeSets) {
        this.attributeSets = attributeSets;
    }

    /**
     * Gets the attributes for this menu.
     *
     * @return The attributes.
     */
    public List<Attribute> getAttributes() {
        return attributes;
    }

    /**
     * Sets the attributes for this menu.
     *
     * @param attributes The attributes.
     */
    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * Gets the attributeSetMap for this menu.
     *
     * @return The attributeSetMap.
     */
    public Map<Long, AttributeSet> getAttributeSetMap() {
        return attributeSetMap;
    }

    /**
     * Sets the attributeSetMap for this menu.
     *
     * @param attributeSetMap The attributeSetMap.
     */
    public void setAttributeSetMap(Map<Long, AttributeSet> attributeSetMap) {
        this.attributeSetMap = attributeSetMap;
    }

    /**
     * Gets the attributeMap for this menu.
     *
     * @return The attributeMap.
     */
    public Map<Long, Attribute> getAttributeMap() {
        return attributeMap;
    }

    /**
     * Sets the attributeMap for this menu.
     *
     * @param attributeMap The attributeMap.
     */
    public void setAttributeMap(Map<Long, Attribute> attributeMap) {
        this.attributeMap = attributeMap;
    }

    /**
     * Gets the standaloneEnabled.
     *
     * @return Whether or not standalone mode is enabled.
     */
    public boolean isStandaloneEnabled() {
        return standaloneEnabled;
    }

    /**
     * Sets the standaloneEnabled.
     *
     * @param standaloneEnabled Whether or not standalone mode is enabled.
     */
    public void setStandaloneEnabled(boolean standaloneEnabled) {
        this.standaloneEnabled = standaloneEnabled;
    }

    /**
     * Gets the traits for this menu.
     *
     * @return The traits.
     */
    public List<Trait> getTraits() {
        return traits;
    }

    /**
     * Sets the traits for this menu.
     *
     * @param traits The traits.
     */
    public void setTraits(List<Trait> traits) {
        this.traits = traits;
    }

    /**
     * Gets the modifiers for this menu.
     *
     * @return The modifiers.
     */
    public List<Modifier> getModifiers() {
        return modifiers;
    }

    /**
     * Sets the modifiers for this menu.
     *
     * @param modifiers The modifiers.
     */
    public void setModifiers(List<Modifier> modifiers) {
        this.modifiers = modifiers;
    }

    @Override
    public String toString() {
        // Returns the name as is, so a menu without a name gives null here.
        return this.name;
    }
}
