/*
 * Assembles the store products of one type with their Play sku details and any existing Play
 * purchase. load chains three asynchronous calls. It fetches the products from the transport
 * service, attaches details from BillingManager, and then attaches owned purchases of the same
 * skuType. It finally passes the map and productType to the listener. A failing step reports once
 * through onError and stops the chain.
 */
package com.velvitor.payment

import android.content.Context
import com.android.billingclient.api.Purchase
import com.velvitor.R
import com.talmeria.transport.FirebaseTransportService
import com.talmeria.transport.TransportService
import com.talmeria.transport.entity.Product
import com.syvanex.test.velvitor.BillingManager
import com.syvanex.test.velvitor.PurchaseData
import java.io.Serializable

class ProductHelper(val context: Context,
                    private val billingManager: BillingManager,
                    val listener: ProductHelper.Companion.ICompleteListener) {

    fun load(skuType: String, productType: FirebaseTransportService.ProductType) {
        FirebaseTransportService.requestSkus(context, productType, object : TransportService.DataCallbackAsync<java.util.ArrayList<Product>> {
            override fun onDataReceived(data: java.util.ArrayList<Product>) {
                // LinkedHashMap keeps the order the service returned, so the listener sees the
                // products in that order; a repeated productId keeps the last product.
                val tmp = LinkedHashMap<String, SkuData>(data.size)
                data.forEach {
                    tmp[it.productId] = SkuData(it)
                }
                loadDetails(skuType, tmp, productType)
            }

            override fun onError(message: String) {
                error(message)
            }
        })
    }

    /**
     * productType is only passed along, so the listener knows which product list has completed.
     */
    private fun loadDetails(skuType: String, map: Map<String, SkuData>, productType: FirebaseTransportService.ProductType) {
        billingManager.querySkuDetailsAsync(skuType, map.keys.toList(), object : BillingManager.ICompleteListener<List<PurchaseData>> {
            override fun onComplete(items: List<PurchaseData>) {
                items.forEach {
                    if (map.containsKey(it.productId))
                        // A product with no returned detail leaves the lateinit productDetail
                        // unset, and reading it then throws UninitializedPropertyAccessException.
                        map[it.productId]!!.productDetail = it
                }
                loadPurchased(skuType, map, productType)
            }

            override fun onError(message: String?) {
                error(message)
            }
        })
    }

    private fun loadPurchased(skuType: String, map: Map<String, SkuData>, productType: FirebaseTransportService.ProductType) {
        billingManager.queryPurchasedSku(skuType, object : BillingManager.ICompleteListener<List<Purchase>> {
            override fun onComplete(items: List<Purchase>) {
                items.forEach {
                    // Purchases are matched by sku. One whose sku was not loaded is dropped, and a
                    // product that was not purchased keeps purchase null.
                    if (map.containsKey(it.sku)) {
                        map[it.sku]!!.purchase = it
                    }
                }
                listener.onComplete(map, productType)
            }

            override fun onError(message: String?) {
                error(message)
            }
        })
    }

    private fun error(message: String?) {
        // A null message falls back to the sku_not_available string.
        listener.onError(message ?: context.getString(R.string.sku_not_available))
    }

    companion object {

        interface ICompleteListener {
            fun onComplete(data: Map<String, SkuData>, productType: FirebaseTransportService.ProductType)
            fun onError(message: String)
        }

        open class SkuData(var product: Product) : Serializable {

            lateinit var productDetail: PurchaseData

            var purchase: Purchase? = null

            constructor(product: Product, productDetail: PurchaseData, purchase: Purchase?) : this(product) {
                this.productDetail = productDetail
                this.purchase = purchase
            }

        }
    }
}
