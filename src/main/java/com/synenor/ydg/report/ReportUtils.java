/*
 * Static report queries over the Trans store, all built on StoreManager. Date bounds are passed as
 * millisecond timestamps in string form and every range is inclusive at both ends. The day, week
 * and month total methods compute the bounds with TimeUtils and share getMoeny, which sums
 * money*rate for one type. The grouping methods return rows with keys "name" and "value", the form
 * ReportListActivity reads, and the getTrans methods return full Trans records for a name, account
 * or parent item.
 */
package com.synenor.ydg.report;

import com.synenor.cache.CacheManager;
import com.synenor.store.Trans;
import com.synenor.ydg.chart.MonthData;
import com.dravevex.store.Store;
import com.dravevex.store.StoreManager;
import com.dravevex.utils.StringUtils;
import com.dravevex.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表工具类
 */
public class ReportUtils {
	
	/**
	 * 按月统计收支总额
	 * @param monthList 要统计的月份列表
	 */
	public static MonthData[] groupByMonth(String type,int[] monthList,Date bDate,Date eDate){
		// Writes the months straight into an IN list: [3,4,5] becomes "(3,4,5)" once the trailing
		// comma is removed below.
		StringBuffer sb = new StringBuffer("(");
		for (int m : monthList) {
			sb.append(m);
			sb.append(",");
		}
		sb.delete(sb.length()-1, sb.length());
		sb.append(")");		
		String ms = sb.toString();
		// Only the month list is placed into the SQL text; type and dates are bound as parameters.
		String sql = "select month,sum(money*rate)as amount from Trans where month in "+ms+" and type=? and date>=? and date<=?  group by month";
		String[] ss = {type,bDate.getTime()+"",eDate.getTime()+""};
		// One column type per selected column, in select order: month as int, amount as double.
		int[] is = new int[]{Store.INT,Store.DOUBLE};
		List<Map<String,Object>> ret = StoreManager.rawQuery(sql, ss, is);
		Map<Integer,Double> m2amount = new HashMap<Integer,Double>();
		for(int i = 0; i < ret.size(); i++) {
			Map<String,Object> m  = ret.get(i);
			m2amount.put((Integer) m.get("month"), (Double) m.get("amount"));
		}
		// Output follows monthList order, and a month with no matching rows gets amount 0, so the
		// array always has monthList.length entries.
		MonthData[] data = new MonthData[monthList.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = new MonthData();
			data[i].month = monthList[i];
			Double amount = m2amount.get(data[i].month);
			data[i].amount = amount==null?0:amount;
		}
		return data;
	}
	
	/**
	 * Sums money*rate over one type; begin and end are millisecond strings, and the result is
	 * returned as a string.
	 */
	public static String getMoeny(String type,String begin,String end){
		String sql = "select sum(money*rate) as amount from Trans where type=? and date>=? and date<=?";
		List<Map<String, Object>> ret = StoreManager.rawQuery(sql,new String[]{type,begin,end},new int[]{Store.DOUBLE});
		
		return StringUtils.setValueIfNull(ret.get(0).get("amount")+"","0");
	}
	
	/**
	 * 本周收支总金额
	 */
	public static String getWeekMoney(String type) throws Exception{ 
		Date today = new Date();
		// Covers Monday at the start of the day through Sunday at the end of the day of the
		// current week.
		return getMoeny(type,String.valueOf(TimeUtils.getDay0Hour(TimeUtils.getMonday(today)).getTime()),String.valueOf(TimeUtils.getDay24Hour(TimeUtils.getSunday(today)).getTime()));
	}
	
	/**
	 * 指定周收支总金额
	 */
	public static String getWeekMoney(String type,Date date) throws Exception{ 
		return getMoeny(type,String.valueOf(TimeUtils.getDay0Hour(TimeUtils.getMonday(date)).getTime()),String.valueOf(TimeUtils.getDay24Hour(TimeUtils.getSunday(date)).getTime()));
	}
	
	/**
	 * 今日收支总金额
	 */
	public static String getTodayMoney(String type){		
		return getMoeny(type,String.valueOf(TimeUtils.getToday0Hour(false).getTime()),String.valueOf(TimeUtils.getToday24Hour(false).getTime()));
	}
	
	/**
	 * 指定日收支总金额
	 */
	public static String getDayMoney(String type,Date date){		
		return getMoeny(type,String.valueOf(TimeUtils.getDay0Hour(date).getTime()),String.valueOf(TimeUtils.getDay24Hour(date).getTime()));
	}
	
	/**
	 * 本月收支总金额
	 */
	public static String getMonthMoney(String type){
		
		// Uses the current date, so the month total always covers the month containing now.
		return getMonthMoney(type,new Date());
	}
	
	/**
	 * 指定月份收支总金额
	 */
	public static String getMonthMoney(String type,Date date){
		return getMoeny(type,String.valueOf(TimeUtils.getDay0Hour(TimeUtils.getFirstDateOfMonth(date)).getTime()),String.valueOf(TimeUtils.getDay24Hour(TimeUtils.getLastDateOfMonth(date)).getTime()));
	}
	
	/**
	 * 所有新增记录
	 */
	public static List<Trans> getNewTran()throws Exception{
		// Selects by state only, across every type and date.
		return StoreManager.findByConditions(Trans.DUMY, "state=?", new String[]{""+Trans.STATE_NEW});
	}
	
	/**
	 * 所有已上传的记录
	 */
	public static List<Trans> getOldTran()throws Exception{
		return StoreManager.findByConditions(Trans.DUMY, "state=?", new String[]{""+Trans.STATE_UPLOAD});
	}
	
	/**
	 * 按系统收支项目分组统计金额，同时支持对收入/支出分别进行分组
	 * @param type 收入还是支出
	 * @param beginDate 开始时间
	 * @param endDate 结束时间
	 * @return 以List形式返回groupby后的结果列表，其中Map中的key为name,value为value
	 */
	public static List<Map<String,Object>> groupByItem(String type,Date beginDate,Date endDate){
		// Converts both dates to millisecond strings and delegates to the string form.
		return groupByItem(type, String.valueOf(beginDate.getTime()), String.valueOf(endDate.getTime()));
	}
	
	/**
	 * 按系统收支项目分组统计金额，同时支持对收入/支出分别进行分组
	 * @param type 收入还是支出
	 * @param begin 开始时间
	 * @param end 结束时间
	 * @return 以List形式返回groupby后的结果列表，其中Map中的key为name,value为value
	 */
	public static List<Map<String,Object>> groupByItem(String type,String begin,String end) {
		// One row per itemName with the summed money*rate as "value"; items with no transactions
		// in range do not appear.
		String sql = "select itemName as name,sum(money*rate) as value from Trans where type=? and date>=? and date<=? group by itemName";
		List<Map<String, Object>> ret = StoreManager.rawQuery(sql, 
				new String[] {type,begin,end}
				,new int[]{Store.STRING,Store.DOUBLE});
		return ret;
	}
	
	/**
	 * 按账户分组统计金额，同时支持对收入/支出分别进行分组
	 * @param type 收入还是支出
	 * @param beginDate 开始时间
	 * @param endDate 结束时间
	 * @return 以List形式返回groupby后的结果列表，其中Map中的key为name,value为value
	 */
	public static List<Map<String,Object>> groupByAccount(String type,Date beginDate,Date endDate){
		return groupByAccount(type, String.valueOf(beginDate.getTime()), String.valueOf(endDate.getTime()));
	}
	
	/**
	 * 按账户分组统计金额，同时支持对收入/支出分别进行分组
	 * @param type 收入还是支出
	 * @param begin 开始时间
	 * @param end 结束时间
	 * @return 以List形式返回groupby后的结果列表，其中Map中的key为name,value为value
	 */
	public static List<Map<String,Object>> groupByAccount(String type,String begin,String end) {
		// Same as groupByItem, but grouped by accountName.
		String sql = "select accountName as name,sum(money*rate) as value from Trans where type=? and date>=? and date<=? group by accountName";
		List<Map<String, Object>> ret = StoreManager.rawQuery(sql,
				new String[] {type,begin,end}
				,new int[]{Store.STRING,Store.DOUBLE});
		return ret;
	}
	
	public static List<Trans> getTransByItemName(String name,Date bDate,Date eDate)throws Exception {
		// Matches item name and date only, so both in and out records with that name are returned.
		return StoreManager.findByConditions(Trans.DUMY, "itemName=? and date>=? and date<=?", new String[]{name,bDate.getTime()+"",eDate.getTime()+""});
	}
	
	public static List<Trans> getTransByAccNameAndType(String type,String name,Date bDate,Date eDate)throws Exception {
		// Bind values follow placeholder order: type, account name, begin, end.
		return StoreManager.findByConditions(Trans.DUMY, "type=? and accountName=? and date>=? and date<=?", new String[]{type,name,bDate.getTime()+"",eDate.getTime()+""});
	}
	
	/**
	 * 根据父收支项目名称，列出对应的子收支项目下的所有流水
	 * @param type
	 * @param pname
	 * @param bDate
	 * @param eDate
	 */
	public static List<Trans> getTransByParentItemName(String type,String pname,Date bDate,Date eDate)throws Exception {
		// Builds one placeholder per child item. Example: children Lunch and Dinner give "(?,?)"
		// and args [type, Lunch, Dinner, begin, end].
		String[] level2 = CacheManager.outItemCache.getLevel2(pname); //查出其下的所有子类
		List<String> args = new ArrayList<String>();
		args.add(type);
		StringBuffer sb = new StringBuffer("(");
		if(level2.length != 0) {
			for(String s : level2){
				sb.append("?");
				sb.append(",");
				args.add(s);
			}
			sb.delete(sb.length()-1, sb.length());
		} else {//若未找到子类，则按父类查询
			sb.append("?");
			args.add(pname);
		}
		sb.append(")");
		// The dates go last to match the placeholder order in the condition string.
		args.add(bDate.getTime()+"");
		args.add(eDate.getTime()+"");
		return StoreManager.findByConditions(Trans.DUMY, 
			"type=? and itemName in "+sb.toString()+" and date>=? and date<=?", args.toArray(new String[0]));
	}
 	
	
	
}
