/*
 * Builds, for one wallet, the store products together with their billing details and whether each
 * was bought with coins. load chains three asynchronous steps. It fetches the products from the
 * transport service, attaches Play sku details, and then asks which products the wallet bought. It
 * ends by handing the listener a map from each product to "BOUGHT" or "AWAIT".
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

class CoinProductHelper(private val context: Context,
                        private val billingManager: BillingManager,
                        val listener: CoinProductHelper.Companion.ICompleteListener) {

    /**
     * Must be assigned before load. It is read only in the final step, where an unset value throws
     * UninitializedPropertyAccessException.
     */
    lateinit var walletKey: String

    fun load(skuType: String, productType: FirebaseTransportService.ProductType) {
        FirebaseTransportService.requestSkus(context, productType, object : TransportService.DataCallbackAsync<java.util.ArrayList<Product>> {
            override fun onDataReceived(item: java.util.ArrayList<Product>) {
                // Keyed by productId so the later steps can match results to products; a repeated
                // id keeps the last product.
                val tmp = HashMap<String, SkuData>(item.size)
                item.forEach {
                    tmp[it.productId] = SkuData(it)
                }
                loadDetails(skuType, tmp)
            }

            override fun onError(message: String) {
                error(message)
            }
        })
    }

    private fun loadDetails(skuType: String, map: HashMap<String, SkuData>) {
        billingManager.querySkuDetailsAsync(skuType, map.keys.toList(), object : BillingManager.ICompleteListener<List<PurchaseData>> {
            override fun onComplete(items: List<PurchaseData>) {
                items.forEach {
                    // Details for ids that were not requested are ignored, and a product with no
                    // returned detail keeps productDetail null.
                    if (map.containsKey(it.productId))
                        map[it.productId]!!.productDetail = it
                }
                loadPurchasedByCoin(map)
            }

            override fun onError(message: String?) {
                error(message)
            }
        })
    }

    private fun loadPurchasedByCoin(map: HashMap<String, SkuData>) {
        FirebaseTransportService.requestBoughtCoinSkus(context, walletKey, map.keys, object : TransportService.DataCallbackAsync<List<String>> {
            override fun onDataReceived(item: List<String>) {
                // each product is marked as bought with coins or still awaiting purchase
                val result = hashMapOf<SkuData, String>()
                map.forEach {
                    // For example, products a and b with a bought list of [b] give a to AWAIT and
                    // b to BOUGHT. SkuData does not override equals or hashCode, so these map keys
                    // compare by identity.
                    result[it.value] = if (item.contains(it.key)) "BOUGHT" else "AWAIT"
                }
                listener.onComplete(result)
            }

            override fun onError(message: String) {

            }
        })
    }

    private fun error(message: String?) {
        // A null message falls back to the sku_not_available string, so onError always receives
        // text.
        listener.onError(message ?: context.getString(R.string.sku_not_available))
    }

    companion object {

        interface ICompleteListener {
            fun onComplete(data: HashMap<SkuData, String>)
            fun onError(message: String)
        }

        open class SkuData(var product: Product) : Serializable {

            var productDetail: PurchaseData? = null

            var purchase: Purchase? = null

            constructor(product: Product, productDetail: PurchaseData?, purchase: Purchase?) : this(product) {
                this.productDetail = productDetail
                this.purchase = purchase
            }

        }
    }


}
