/*
 * Holds the shared caches and wheel adapters in static fields. initrialize calls create, which
 * builds each cache, and then load, which fills them in a fixed order. Calling load, or any method
 * that reads a cache, before create throws NullPointerException. The wheel adapters are built
 * lazily on first request and reused afterwards.
 */
package com.synenor.cache;

import android.content.Context;

import com.synenor.store.InItem;
import com.synenor.store.OutItem;

import kankan.wheel.widget.ArrayWheelAdapter;

/**
 * Description:缓存管理类 </br>
 */
public class CacheManager {
	public static ItemCache inItemCache;
	
	public static ItemCache outItemCache;
	
	public static AccountCache accCache;
	
	public static RateCache rateCache;
	
	public static DefaultIconCache iconCache;
	
	public static ArrayWheelAdapter<String> WHEEL_MONTHS_ADAPTER;
	
	public static ArrayWheelAdapter<String> WHEEL_YEAR_ADAPTER;
	
	public static ArrayWheelAdapter<String> WHEEL_DAY_ADAPTER_28;
	
	public static ArrayWheelAdapter<String> WHEEL_DAY_ADAPTER_29;
	
	public static ArrayWheelAdapter<String> WHEEL_DAY_ADAPTER_30;
	
	public static ArrayWheelAdapter<String> WHEEL_DAY_ADAPTER_31;
	
	
	/**
	 * Replaces all five caches with empty ones, so their contents are lost until load runs.
	 */
	public static void create() {
		inItemCache = new ItemCache(InItem.DUMY);
		outItemCache = new ItemCache(OutItem.DUMY);
		accCache = new AccountCache();
		rateCache = new RateCache();
		iconCache = new DefaultIconCache();
	}
	
	public static ArrayWheelAdapter<String> getDayWheelAdapter(int howManyDaysOfMonth){
		ArrayWheelAdapter<String> adapter = null;
		// Adapters are built once and shared. Any count other than 28, 29 or 31 gets the 30-day
		// adapter.
		switch(howManyDaysOfMonth){
			case 28:
				if (WHEEL_DAY_ADAPTER_28 == null) {
					WHEEL_DAY_ADAPTER_28 = makeDayWheelAdapter(28);
				}
				adapter = WHEEL_DAY_ADAPTER_28;
				break;
			case 29:
				if (WHEEL_DAY_ADAPTER_29 == null) {
					WHEEL_DAY_ADAPTER_29 = makeDayWheelAdapter(29);
				}
				adapter = WHEEL_DAY_ADAPTER_29;
				break;
			case 31:
				if (WHEEL_DAY_ADAPTER_31 == null) {
					WHEEL_DAY_ADAPTER_31 = makeDayWheelAdapter(31);
				}
				adapter =  WHEEL_DAY_ADAPTER_31;
				break;
			default:
				if (WHEEL_DAY_ADAPTER_30 == null) {
					WHEEL_DAY_ADAPTER_30 = makeDayWheelAdapter(30);
				}
				adapter =  WHEEL_DAY_ADAPTER_30;
		}
		
		return adapter;

	}
	
	public static ItemCache getItemCache(String type){
		// Any type other than "in", including null, gives outItemCache.
		return "in".equals(type) ? inItemCache : outItemCache;
	}
	
	public static ArrayWheelAdapter<String> getMonthWheelAdapter(){
		if (WHEEL_MONTHS_ADAPTER == null) {
			// Labels run 1月 through 12月.
			String[] datas = new String[12]; 
			for(int i=0; i<datas.length; i++){
				datas[i] = new StringBuilder().append(i+1).append("月").toString();
			}
			
			WHEEL_MONTHS_ADAPTER = new ArrayWheelAdapter<String>(datas);
		}
		
		return WHEEL_MONTHS_ADAPTER;
	}
	
	public static ArrayWheelAdapter<String> getYearWheelAdapter(int year){
		// Built only on the first call, so later calls return the first year's range even when
		// year differs. For year Y it holds 21 labels, Y-11 through Y+9.
		if (WHEEL_YEAR_ADAPTER == null) {
			String[] datas = new String[21]; 
			for(int i=0; i<datas.length; i++){
				datas[i] = new StringBuilder().append(year - 11 + i).append("年").toString();
			}
			
			WHEEL_YEAR_ADAPTER = new ArrayWheelAdapter<String>(datas);
		}
		
		return WHEEL_YEAR_ADAPTER;
	}
	
	
	public static void initrialize(Context ctx) throws Exception {
		create();
		load();
	}
	
	public static void load() throws Exception {
		// Loads run in sequence, and the first exception stops the rest, leaving the later caches
		// empty.
		inItemCache.load();
		outItemCache.load();
		accCache.load();
		rateCache.load();
		iconCache.load();
	}
	
	
	/**
	 * For days = 30 the labels are 1日 through 30日.
	 */
	private static ArrayWheelAdapter<String> makeDayWheelAdapter(int days) {
		String[] datas = new String[days]; 
		for(int i=0; i<days; i++){
			datas[i] = new StringBuilder().append(i+1).append("日").toString();
		}
		
		return new ArrayWheelAdapter<String>(datas);
	}
}
