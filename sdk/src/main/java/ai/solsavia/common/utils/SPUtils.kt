/*
 * Static facade that forwards each typed read or write of a string, int, boolean or long to the
 * matching SpStore call, passing the key and the value or default through unchanged. It adds no
 * caching, validation or key prefixing, so what a read returns for a missing key is whatever
 * SpStore does with the given default.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.SpStore

class SPUtils private constructor() {
    companion object{
        @JvmStatic
        fun getString(key:String,defaultValue:String):String{
            return SpStore.getStringValue(key,defaultValue);
        }

        @JvmStatic
        fun getInt(key:String,defValue: Int):Int{
            return SpStore.getIntValue(key,defValue);
        }

        @JvmStatic
        fun getBoolean(key:String,defValue: Boolean):Boolean{
            return SpStore.getBooleanValue(key,defValue);
        }

        @JvmStatic
        fun getLong(key:String,defValue: Long):Long{
            return SpStore.getLongValue(key,defValue);
        }

        @JvmStatic
        fun putString(key:String,value:String){
            SpStore.putStringValue(key,value);
        }

        @JvmStatic
        fun putInt(key:String,value:Int){
            SpStore.putIntValue(key,value);
        }

        @JvmStatic
        fun putBoolean(key:String,value:Boolean){
            SpStore.putBooleanValue(key, value);
        }

        @JvmStatic
        fun putLong(key:String,value:Long){
            SpStore.putLongValue(key,value);
        }
    }
}
