/*
 * Builds province, city and county lists for an address selector from the bundled pcaa.json. Each
 * lookup reads and parses the whole file again, then walks one JSON object whose keys are numeric
 * ids and whose values are names. The id passed to getCity or getCounty is the key of that nested
 * object, so callers chain a province id to its city ids and a city id to its county ids.
 */
package com.dorlanix.tm.util

import android.content.Context
import android.util.Log
import chihane.jdaddressselector.model.City
import chihane.jdaddressselector.model.County
import chihane.jdaddressselector.model.Province
import com.dorlanix.tm.Utils
import org.json.JSONException
import org.json.JSONObject

class AddressUtil {

    @Throws(JSONException::class)
    fun  getProvinces(context: Context): List<Province> {
        val list: MutableList<Province> = ArrayList();
        val json = Utils.getJson("pcaa.json", context);
        val jsonObject = JSONObject(json);

        // Provinces live in the object under the top-level key "86"; getJSONObject throws
        // JSONException if that key is absent.
        jsonObject.getJSONObject("86")
                .let { provinceMap ->
                    for (id in provinceMap.keys()) {
                        Province()
                                .also {
                                    // Keys must be integer strings, or toInt throws
                                    // NumberFormatException.
                                    it.id = id.toInt();
                                    it.name = provinceMap.getString(id);
                                }.also {
                                    list.add(it);
                                    Log.e("TAG", "id=" + it.id + " provinces name=" + it.name);
                        }
                    }
        }
        return list;
    }

    @Throws(JSONException::class)
    fun   getCity(id: Int, context: Context): List<City> {
        val list: MutableList<City> = ArrayList();

        val json = Utils.getJson("pcaa.json", context);
        // With id 11 this reads the object keyed "11"; an unknown id throws JSONException instead
        // of returning an empty list.
        val jsonObject = JSONObject(json).getJSONObject("" + id);

        for (keyId in jsonObject.keys()) {
            City()
            .also {
                it.id = keyId.toInt();
                it.province_id = id;
                it.name = jsonObject.getString(keyId)
            }.let {
                list.add(it);
                Log.e("TAG", "id=" + it.id + " province_id=" + it.province_id + " city name=" + it.name);
            }
        }
        return list;
    }

    @Throws(JSONException::class)
    fun   getCounty(id: Int, context: Context): List<County> {
        val list: MutableList<County> = ArrayList();
        val json = Utils.getJson("pcaa.json", context);
        val jsonObject = JSONObject(json).getJSONObject("" + id);
        for (keyId in jsonObject.keys()) {
            County()
            .also {
                it.id = keyId.toInt();
                // Records the parent city id so each county can be traced back up the chain.
                it.city_id = id;
                it.name = jsonObject.getString(keyId);
            }.let {
                list.add(it);
                Log.e("TAG", "id=" + it.id + " city_id="+it.city_id +" county name=" + it.name);
            }
        }
        return list;
    }

}
