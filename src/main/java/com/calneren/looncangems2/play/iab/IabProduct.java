package com.calneren.looncangems2.play.iab;

/**
 * A store product: its SKU, whether it is consumed after each purchase, and the title and price
 * shown for it.
 */
public class IabProduct {
    private final String sku;
    private final boolean consumable;
    private String title;
    private String price;

    public IabProduct(String sku, boolean consumable, String title, String price) {
        this.sku = sku;
        this.consumable = consumable;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
