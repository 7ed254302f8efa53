/*
 * Orders a user's circles by follow state. getManagerSortList splits circles into followed and
 * unfollowed lists of maps, saveSortList caches the ids of entries named 已关注 as a string set in
 * the private preferences file group_manager, and getCompareList reads that set to move matching
 * circles to the front. getCompareList reorders nothing until saveSortList has stored a non-empty
 * set.
 */
package com.fendelix.inmama.util.note;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendelix.inmama.model.manger.Coteries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 这个类用来进行圈子关注时的排序处理。
 * 第一步是要对获取的圈子进行排序；
 * 第二步是要保存到缓存中，保存规则就是保存已关注的圈子id，使用stringSet 存放，每次都覆盖
 */
public class GroupManagerUtil {

	// SharedPreference 关联名
	final String GROUP_MANAGER = "group_manager";
	// heart_group
	final String HEART_GROUP_INFO = "heart_group_info";
	Context context;

	public GroupManagerUtil(Context context) {
		this.context = context;
	}

	/**
	 * 对传递过来的<这个人本地已关注的圈子列表进行缓存操作>
	 * 
	 * @param coteriesList
	 */
	public void saveSortList(List<Map<String, Object>> coteriesList) {
		// A null or empty list returns early, so the previously cached set stays in place rather
		// than being cleared.
		if (context == null || coteriesList == null || coteriesList.size() == 0) {
			return;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GROUP_MANAGER, Context.MODE_PRIVATE);

		Set<String> idSet = new HashSet<String>();
		for (Map<String, Object> coterieMap : coteriesList) {
			// Every map must have a non-null name entry or this call throws; only maps named 已关注
			// that also carry a target add ids.
			if (coterieMap.get("name").equals("已关注")) {
				if (coterieMap.containsKey("target")) {
					Coteries coteries = (Coteries) coterieMap.get("target");
					idSet.add("" + coteries.getCoterieId());
				}
			}
		}

		// The new set replaces the old one wholesale, so ids absent from this list drop out of the
		// cache.
		sharedPreferences.edit().putStringSet(HEART_GROUP_INFO, idSet).commit();

	}

	/**
	 * 把圈子分成已关注（canMove）和未关注（canAdd）两组
	 * 
	 * @param coterieses
	 */
	public Map<String, List<Map<String, Object>>> getManagerSortList(
			List<Coteries> coterieses) {
		if (context == null) {
			return new HashMap<String, List<Map<String, Object>>>();
		}

		// These early returns give a map with no canMove or canAdd keys, so lookups of those keys
		// yield null.
		if (coterieses == null || coterieses.size() == 0) {
			return new HashMap<String, List<Map<String, Object>>>();
		}
		List<Map<String, Object>> canMoveList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> canAddList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < coterieses.size(); i++) {

			Coteries coteries = coterieses.get(i);
			Map<String, Object> coteriesMap = new HashMap<String, Object>();
			coteriesMap.put("target", coteries);
			coteriesMap.put("targetId", "" + coteries.getCoterieId());

			// Input order is kept within each group; each entry map holds the circle under target
			// and its id as a string under targetId.
			if (coteries.isNoticed()) {
				canMoveList.add(coteriesMap);
			} else {
				canAddList.add(coteriesMap);
			}

		}
		Map<String, List<Map<String, Object>>> map = new HashMap<String, List<Map<String, Object>>>();
		map.put("canMove", canMoveList);
		map.put("canAdd", canAddList);
		return map;
	}

	/**
	 * 按缓存中已关注的圈子id排序：缓存中有的圈子排在前面，其余排在后面；
	 * 没有缓存时原样返回。
	 * 
	 * @param dataList
	 *            遍历集合
	 */
	public List<Coteries> getCompareList(List<Coteries> dataList) {

		if (context == null) {
			return new ArrayList<Coteries>();
		}

		if (dataList == null || dataList.size() == 0) {
			return new ArrayList<Coteries>();
		}

		List<Coteries> list = new ArrayList<Coteries>();
		List<Coteries> leftSideElements = new ArrayList<Coteries>();
		List<Coteries> rightSideElements = new ArrayList<Coteries>();

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				GROUP_MANAGER, Context.MODE_PRIVATE);

		Set<String> set = sharedPreferences.getStringSet(HEART_GROUP_INFO,
				null);

		if (set == null || set.size() == 0) {
			// Without a cache the caller's own list instance comes back, whereas the other path
			// builds a new list.
			return dataList;
		}

		for (int i = 0; i < dataList.size(); i++) {

			Coteries coteries = dataList.get(i);

			boolean isMatch = true;
			for (String coterieId : set) {
				if (coterieId.equals("" + coteries.getCoterieId())) {
					isMatch = true;
					break;
				} else {
					isMatch = false;
				}
			}
			if (isMatch) {
				leftSideElements.add(coteries);
			} else {
				rightSideElements.add(coteries);
			}
		}

		// The split is stable: with ids [3, 5, 7] and a cached set {7, 3}, the result is [3, 7,
		// 5].
		list.addAll(leftSideElements);
		list.addAll(rightSideElements);
		return list;

	}
}
