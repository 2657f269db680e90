/*
 * Keeps an in-memory map from account name to Account in step with the store. addAccount,
 * updateAccount and deleteAccount write the store and then adjust the map, while merge rewrites
 * the whole table and reloads it. The rate helpers pass an account's cName to
 * CacheManager.rateCache, which must already exist. merge also clears config account names that no
 * longer match any account.
 */
package com.synenor.cache;

import com.synenor.store.Account;
import com.synenor.store.Config;
import com.synenor.store.Rate;
import com.synenor.store.Trans;
import com.dravevex.store.Store;
import com.dravevex.store.StoreManager;
import com.dravevex.utils.OpResult;

import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Description:帐户缓存</br> 
 */
public class AccountCache implements Cache {

	/**
	 * load fills this with trimmed names, but addAccount and updateAccount use names as given, so
	 * a name with spaces is found only by its exact key.
	 */
	private Map<String, Account> name2account = new HashMap<String, Account>();

	/**
	 * 根据帐户名称获取已经补齐的帐户
	 * 
	 * @param name
	 * @return
	 */
	public Account getAccount(String name) {
		// Lookup is by exact key; null passes through, and an entry not yet complemented is
		// returned through complement().
		Account ret = name2account.get(name);
		return (ret == null || ret.isCompement()) ? ret : ret.complement();
	}

	@Override
	public void clear() throws Exception {
		name2account.clear();
	}

	/**
	 * 更新列表
	 * 
	 * @param datas
	 * @throws Exception
	 */
	public void merge(List<? extends Store> datas) throws Exception {
		List<Account> olds = this.getAllAccount();
		List<Account> keeps = new LinkedList<Account>();
		for (Account old : olds) {
			boolean keep = false;
			// Every element of datas is cast to Account, so another Store type throws
			// ClassCastException. Example: old A, B, C with datas A, D, where only B has
			// transactions, keeps B, and the table ends as B, A, D.
			for (Store newAcc : datas) {
				if (old.name.equals(((Account) newAcc).name)) {
					keep = true;
					break;
				}
			}
			//没有被保留并且有记账信息，则直接保留
			if (!keep && Trans.isAccountHasTrans(old.name)) {
				keeps.add(old);
			}
		}
		
		// The table is emptied before keeps and datas are inserted, and refresh then reloads the
		// map from what was written.
		StoreManager.deleteAll(Account.DUMY);
		StoreManager.insertAll(keeps);
		StoreManager.insertAll(datas);
		refresh();
		
		//检查与自动记账相关联的账户名称是否已经不存在，如果是，则清空账户
        try {
            // Config failures are only printed, so merge still returns normally once the account
            // table has been replaced.
            Config config = Config.load();
            boolean needUpdate = false;
            if(config!=null){
                if(config.defAccount!=null && !this.name2account.keySet().contains(config.defAccount)){
                    config.defAccount = null;
                    needUpdate = true;
                }
                // tranInAccount and tranOutAccount are trimmed before lookup to match the trimmed
                // keys that load produces.
                if(config.tranInAccount!=null && !this.name2account.keySet().contains(config.tranInAccount.trim())){
                    config.tranInAccount = null;
                    needUpdate = true;
                }
                if(config.tranOutAccount!=null && !this.name2account.keySet().contains(config.tranOutAccount.trim())){
                    config.tranOutAccount = null;
                    needUpdate = true;
                }
                
                if(needUpdate){
                    Config.update(config);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 将所有账户的createType置为0（缓存和数据库）。
	 */
	public void updateCreateType() {
		// Changes the cached objects in place and then runs one SQL update, so the cache and the
		// store agree without a reload.
		Collection<Account> accs = this.name2account.values();
		for (Account acc : accs) {
			acc.createType = 0;
		}
		
		StoreManager.execSQL("update Account set createType=0", new Object[0]);
	}

	/**
     * 根据账户名称获取账户之后根据账户的货币种类 获取“相应”的汇率 以便进行金额转换
     * 
     * @param accName
     * @return
     */
    public Rate getRate(String accName) {
        // An unknown name gives null; otherwise the rate is looked up by the account's cName.
        Account acc = this.getAccount(accName);
        return acc == null ? null : CacheManager.rateCache.getRate(acc.cName);
    }
    
    /**
     * 根据账户名称获取符号，如果没有相应的汇率信息则，返回“￥”
     * 
     * @param accName
     * @return
     */
    public String getRateSign(String accName) {
        Rate rate = this.getRate(accName);

        return rate == null ? "￥" : rate.sign;
    }

    /**
     * 根据账户获取汇率图标
     * 
     * @param accName
     * @return
     */
    public int getRateSignImage(String accName) {
        Rate rate = this.getRate(accName);
        return CacheManager.rateCache.getRateSignImage(rate);
    }

	@Override
	public void load() throws Exception {
		// Entries are added without clearing first, so refresh clears before calling this; a later
		// account with the same trimmed name replaces an earlier one.
		List<Account> data = StoreManager.findAll(Account.DUMY);
		for (Account acc : data) {
			this.name2account.put(acc.name.trim(), acc);
		}
	}

	public int size(){
		return this.name2account.size();
	}
	
	@Override
	public void refresh() throws Exception {
		clear();
		load();
	}

	/**
	 * 获取所有帐户的名称
	 * 
	 * @return
	 */
	public String[] getAllAccountName() {
		// The order follows the HashMap and is not specified.
		return name2account.keySet().toArray(new String[] {});
	}

	/**
	 * 获取所有帐户
	 * 
	 * @return
	 */
	public List<Account> getAllAccount() {
		return new LinkedList<Account>(name2account.values());
	}
	
	/**
	 * 按帐户类型排序获取所有帐户的名称
	 * 
	 * @return
	 */
	public String[] getAllAccountNameByImplicityOrder() {
		List<Account> accs = getAllAccountByImplicityOrder();
		String[] ret = new String[accs.size()];
		for (int i = 0; i < accs.size(); i++) {
			ret[i] = accs.get(i).name;
		}
		
		return ret;
	}
	
	/**
	 * 按帐户类型排序获取所有帐户（现金在前，活期其次）
	 * 
	 * @return
	 */
	public List<Account> getAllAccountByImplicityOrder() {
		List<Account> all = getAllAccount();
		// Cash accounts come first and current accounts next, then other types by their names.
		// Accounts of the same type compare as 0, and because Collections.sort is stable they keep
		// their input order.
		Collections.sort(all, new Comparator<Account>() {
			@Override
			public int compare(Account acc1, Account acc2) {
				int compare;
				String type1 = acc1.typeName;
				String type2 = acc2.typeName;

				// Equal type names reach the collator as identical strings, which gives 0; a null
				// typeName on acc1 throws NullPointerException.
				if(type1.equals(type2)){
					Comparator cmp = Collator.getInstance(Locale.CHINA); 
					compare = cmp.compare(type1, type2);					
				}else if("现金".equals(type1)){
					compare = -1;
				}else if("活期".equals(type1)){
					// Example: 活期 against 现金 gives 1, and against any other type gives -1.
					if("现金".equals(type2)){
						compare = 1;
					}else{
						compare = -1;
					}
				}else if("现金".equals(type2) || "活期".equals(type2)){
					compare = 1;
				}else{
					compare = Collator.getInstance(Locale.CHINA).compare(type1, type2);
				}
				
				return compare;
			}
		});
		
		return all;
	}
	
	/**
	 * 删除帐号，帐号下有记账数据时不能删除
	 * 
	 * @param acc
	 * @throws Exception
	 */
	public OpResult deleteAccount(Account acc) throws Exception {
		OpResult result;
		
		// Only an account with no transactions is removed, first from the store and then from the
		// map; acc must not be null.
		if (Trans.isAccountHasTrans(acc.name)) {
			result = OpResult.fail("账户【" + acc.name + "】下有记账数据，不能被删除。");
		} else {
			acc.remove();
			name2account.remove(acc.name);
			result = OpResult.OK;
		}
		
		return result;
	}
	
	/**
	 * 根据帐号名称删除帐号
	 * 
	 * @param accName
	 * @throws Exception
	 */
	public OpResult deleteAccount(String accName) throws Exception {
		return deleteAccount(this.getAccount(accName));
	}

	/**
	 * 将新的帐号加入到缓存中和数据库中
	 * 
	 * @param acc
	 *            新的帐号
	 * @throws Exception
	 */
	public OpResult addAccount(Account acc) throws Exception {
		OpResult result;
		// The duplicate check uses the exact name, and nothing is written when it fails.
		if (name2account.get(acc.name) != null) {
			result = OpResult.fail("账号名【" + acc.name + "】已经存在");
		} else {
			acc.store();
			this.name2account.put(acc.name, acc);
			result = OpResult.OK;
		}
		return result;
	}

	public OpResult updateAccount(String oldName, Account newAcc) throws Exception {
		// Writes the account, then moves its transactions to the new name and rate, then rekeys
		// the map. When the name is unchanged, put restores the entry that remove took out.
		// Failures surface as exceptions; otherwise the result is OK.
		newAcc.update();
		
		Trans.updateAccountInfo(oldName, newAcc.name, newAcc.rate);
		
		name2account.remove(oldName);
		this.name2account.put(newAcc.name, newAcc);
		return OpResult.OK;
	}

}
