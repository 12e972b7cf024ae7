package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import java.lang.reflect.Proxy

/**
 * Test stand-in for Google Play services' code scanner, which needs the device's camera and Play
 * services: startScan hands back a QR code holding [scannedValue]. Tests set it before a scan.
 */
object GmsBarcodeScanning {
    @Volatile
    var scannedValue: String? = null

    @JvmStatic
    fun getClient(context: Context): GmsBarcodeScanner = getClient(context, GmsBarcodeScannerOptions.Builder().build())

    @JvmStatic
    fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = object : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> {
            val value = scannedValue
            val source = Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
                when (method.name) {
                    "getRawValue", "getDisplayValue" -> value
                    "getFormat" -> Barcode.FORMAT_QR_CODE
                    "getValueType" -> Barcode.TYPE_TEXT
                    else -> null
                }
            } as BarcodeSource
            return Tasks.forResult(Barcode(source))
        }

        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    }
}
