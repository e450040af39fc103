/*
 * Checks that receipt bills (`cas_recbill`) do not exceed, or differ in currency from, the bills
 * they were created from. It does this by filling in the source/target hooks of the shared
 * `ExcessValidator`. Virtual refund bills whose source type is itself a receipt bill are linked by
 * source entry id to single receipt entries, and their limit is the entry's `e_actamt`. All other
 * bills are linked by header or entry source bill id through the parent logic. `getSourceIds` is
 * the one place that derives these link keys, and both `getSourceBillMap` and
 * `getOtherTargetBillMap` depend on it. Two application custom parameters can exempt
 * receipt-to-receipt targets and exclude bill statuses. Each is loaded once per validator instance
 * and then kept in a volatile field.
 */
package kd.fi.cas.validator.rec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.info.ExcessValidInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.common.ExcessValidator;

import org.apache.commons.collections.CollectionUtils;

public class RecExcessValidator extends ExcessValidator {
    /**
     * 缓存排除单据状态（从系统参数加载）
     */
    private volatile Set<String> excludeBillStatusCache;

    @Override
    public Set<String> preparePropertys() {
        // These properties must be loaded on the in-memory targets. `getSourceIds`, the virtual
        // checks and the status filter all read them, including the entry-level source ids.
        Set<String> propertys = super.preparePropertys();
        propertys.add("id");
        propertys.add("sourcebilltype");
        propertys.add("sourcebillid");
        propertys.add("actrecamt");
        propertys.add("currency.id");
        propertys.add("hotaccount");
        propertys.add("hotedrecvid");
        propertys.add("entry.e_sourcebillid");
        propertys.add("entry.e_sourcebillentryid");
        propertys.add("isvirtual");
        propertys.add("billstatus");
        return propertys;
    }

    public String getAmtKey() {
        // The target amount is read from the header field `actrecamt`.
        return "actrecamt";
    }

    /**
     * 校验金额提示消息
     * 若所有目标单据均为源单为收款单的虚拟退款单，提示信息定位到源单分录：
     * 收款单“%1$s”收款金额（%2$s）超过源单“%3$s”第“%4$s”行分录的实收金额（%5$s），请检查。
     *
     * @param sourceBills 源单集合
     * @param allTargetBills 所有目标单据
     * @param sourceAmtSum 源单金额
     * @param targetAmtSum 目标单金额
     */
    public String getAmtValidMsg(Set<DynamicObject> sourceBills, Set<DynamicObject> allTargetBills, BigDecimal sourceAmtSum, BigDecimal targetAmtSum) {
        // The entry-level message is used only when every target is a virtual refund of a receipt
        // bill. In that case the source set holds entry rows from the query in `getSourceBillMap`,
        // and each row carries `entry.seq`.
        if (allTargetBills.stream().allMatch(
                d -> d.getBoolean("isvirtual") && "cas_recbill".equals(d.getString("sourcebilltype")))) {
            String msg = ResManager.loadKDString("收款单“%1$s”收款金额（%2$s）超过源单“%3$s”第“%4$s”行分录的实收金额（%5$s），请检查。", "CAS-E-755524", "fi-cas-opplugin", new Object[0]);
            List<String> billNos = allTargetBills.stream().map(d -> d.getString("billno")).collect(Collectors.toList());
            // Only the first source entry row supplies the bill number and row sequence quoted in
            // the message.
            DynamicObject sourceBillEntry = sourceBills.iterator().next();
            return String.format(msg, String.join("，", billNos), targetAmtSum.toPlainString(), sourceBillEntry.getString("billno"), sourceBillEntry.getInt("entry.seq"), sourceAmtSum.toPlainString());
        } else {
            // For mixed or ordinary targets the message compares sums, and the parent's
            // `formatMsg` fills it.
            String msg = ResManager.loadKDString("收款单“%1$s”收款金额之和（%2$s）超过源单“%3$s”收款金额（%4$s），请检查。", "CAS-E-137887", "fi-cas-opplugin", new Object[0]);
            return formatMsg(sourceBills, allTargetBills, sourceAmtSum, targetAmtSum, msg);
        }
    }

    /**
     * 获取目标单据与源单的关系
     *
     * @param exTargetDataList 目标单据集合
     * @param sourceInfo 源单信息
     * @param sourceBillType 源单类型
     */
    @Override
    public Map<Long, Set<DynamicObject>> getSourceBillMap(List<ExtendedDataEntity> exTargetDataList, ExcessValidInfo sourceInfo, String sourceBillType) {
        // 处理“虚拟退款单”：按来源分录内码关联源单分录
        if ("cas_recbill".equals(sourceBillType)) {
            // 筛选是虚拟退款的
            List<DynamicObject> virtualRecBillList = exTargetDataList.stream()
                    .map(ExtendedDataEntity::getDataEntity).filter(dataEntity -> dataEntity.getBoolean("isvirtual"))
                    .collect(Collectors.toList());
            // When no target is virtual, this branch is skipped and the whole list goes to the
            // parent at the end.
            if (!virtualRecBillList.isEmpty()) {
                // The source entry ids of all virtual bills are combined so that a single query
                // fetches every referenced receipt entry. `e_actamt` is aliased to `actrecamt` so
                // the parent reads the entry amount under the usual key.
                Set<Long> virtualSourceEntryIds = virtualRecBillList.stream()
                        .map(this::getSourceIds).flatMap(Collection::stream).collect(Collectors.toSet());
                // 分录内码关联出源单(收款单)对应的分录信息
                DynamicObjectCollection sourceRecEntrys = QueryServiceHelper.query("cas_recbill",
                        "id,billno,currency.id,entry.id,entry.e_actamt as actrecamt,entry.seq",
                        new QFilter("entry.id", "in", virtualSourceEntryIds).toArray());
                // 这里记录了目标单据和源单分录之间的关系
                Map<Long, Set<DynamicObject>> sourceBillMap = new HashMap<>(exTargetDataList.size());
                // Each virtual bill, keyed by its id, gets the entry rows whose `entry.id` is in
                // its own source entry ids. For example, a bill sourcing entries {7, 8} gets the
                // rows for entries 7 and 8.
                for (DynamicObject virtualRecBill : virtualRecBillList) {
                    Set<Long> sourceEntryIds = getSourceIds(virtualRecBill);
                    // 筛选出来源分录内码对应的源单分录
                    Set<DynamicObject> currentSourceEntrys = sourceRecEntrys.stream().filter(s -> sourceEntryIds.contains(s.getLong("entry.id"))).collect(Collectors.toSet());
                    sourceBillMap.put(virtualRecBill.getLong("id"), currentSourceEntrys);
                }
                // 非“虚拟退款单”走父类逻辑
                List<ExtendedDataEntity> noVirtualRecBillList = exTargetDataList.stream()
                        .filter(d -> !d.getDataEntity().getBoolean("isvirtual")).collect(Collectors.toList());
                // Only the `isvirtual` flag is tested here because this branch already runs for
                // source type `cas_recbill`. The parent's map for the non-virtual bills is merged
                // into the same result.
                if (!noVirtualRecBillList.isEmpty()) {
                    sourceBillMap.putAll(super.getSourceBillMap(noVirtualRecBillList, sourceInfo, sourceBillType));
                }
                return sourceBillMap;
            }
        }
        // 其他情况走父类逻辑
        return super.getSourceBillMap(exTargetDataList, sourceInfo, sourceBillType);
    }

    /**
     * 是否跳过源单为收款单的目标单据校验（从系统参数加载）
     *
     * @return true - 是
     */
    protected boolean isSkipRecToRec() {
        // The volatile field is copied once into a local, so the null check and the return use the
        // same read.
        Boolean cached = skipRecToRecCache;
        if (cached != null) {
            return cached;
        }
        String paramKey = "rec_excess_skip_rec_to_rec";
        AppCustomParam appCustomParam = new AppCustomParam("d2bb1733000000ac", Collections.singleton(paramKey));
        Map<String, String> paramMap = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
        boolean result = false;
        if (paramMap != null && !paramMap.isEmpty()) {
            String value = paramMap.get(paramKey);
            if (EmptyUtil.isNoEmpty(value)) {
                // The value is trimmed and lowercased, so `" TRUE "` enables the skip. Any other
                // text, such as `"yes"`, counts as false, and so do a missing or empty value.
                String trimmed = value.trim().toLowerCase();
                result = "true".equals(trimmed);
            }
        }
        // The result is cached for the life of this instance. A parameter changed later is not
        // seen by it.
        skipRecToRecCache = result;
        return result;
    }

    /**
     * Null means the skip parameter has not been loaded yet.
     */
    private volatile Boolean skipRecToRecCache;

    @Override
    public boolean checkOtherCondition(DynamicObject targetBill) {
        // 开启跳过参数时，源单为收款单的目标单据不做校验
        if (isSkipRecToRec() && "cas_recbill".equals(targetBill.getString("sourcebilltype"))) {
            return false;
        }
        // When the skip is off, or the source type is not `cas_recbill`, the parent decides.
        return super.checkOtherCondition(targetBill);
    }

    /**
     * 目标单据过滤条件：排除配置的单据状态，未配置时走父类逻辑
     *
     * @param targetBill 目标单据
     */
    @Override
    public boolean targetCondition(DynamicObject targetBill) {
        // An empty set means nothing is configured. A non-empty set fully replaces the parent's
        // condition rather than adding to it.
        Set<String> excludeBillStatus = getExcludeBillStatus();
        if (excludeBillStatus.isEmpty()) {
            return super.targetCondition(targetBill);
        }
        // A target passes unless its `billstatus` is one of the configured values.
        return !excludeBillStatus.contains(targetBill.getString("billstatus"));
    }
    /**
     * 解析配置的排除单据状态（从系统参数加载）
     */
    protected Set<String> getExcludeBillStatus() {
        // The exclusion set uses the same once-per-instance caching as the skip flag.
        Set<String> cached = excludeBillStatusCache;
        if (cached != null) {
            return cached;
        }
        // 加载应用自定义参数
        String paramKey = "rec_excess_exclude_billstatus";
        AppCustomParam appCustomParam = new AppCustomParam("d2bb1733000000ac", Collections.singleton(paramKey));
        Map<String, String> paramMap = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
        Set<String> result;
        if (paramMap == null || paramMap.isEmpty()) {
            result = Collections.emptySet();
        } else {
            // The value is split on commas, trimmed, and blanks are dropped. For example, `" A, ,B
            // "` gives {"A", "B"}.
            String value = paramMap.get(paramKey);
            if (EmptyUtil.isEmpty(value)) {
                result = Collections.emptySet();
            } else {
                // 分割并过滤空值
                result = Arrays.stream(value.split(","))
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toSet());

            }
        }
        // 写入缓存
        excludeBillStatusCache = result;
        return result;
    }
    /**
     * 获取币别提示信息
     * @param sourceBills 源单集合
     * @param targetBill 目标单据
     */
    public String getCurrencyValidMsg(Set<DynamicObject> sourceBills, DynamicObject targetBill) {
        // Bill numbers are collected into a set, so duplicates appear once and their order in the
        // message is not fixed.
        String msg = ResManager.loadKDString("收款单的收款币种不等于源单“%1$s”收款币种，请检查。", "CAS-E-216486", "fi-cas-opplugin", new Object[0]);
        Set<String> sourceBillNos = sourceBills.stream().map(a -> a.getString("billno")).collect(Collectors.toSet());
        return String.format(msg, String.join("，", sourceBillNos));
    }

    /**
     * 获取“其他目标单据和源单的关系集合”
     * 虚拟退款单：按来源分录内码查找同源的目标单据；
     * 其他收款单：按表头或分录的源单内码查找同源的目标单据；
     * @param targetExDataList 目标单据集合
     * @return 相同源单的目标单集合
     */
    public Map<Long, Set<DynamicObject>> getOtherTargetBillMap(List<ExtendedDataEntity> targetExDataList) {
        // 1. 批量查询所有相关目标单据
        String dbSelectFields = "id,billno,isvirtual,actrecamt,sourcebilltype," +
                "sourcebillid,currency.id,entry.e_sourcebillid,entry.e_sourcebillentryid,billstatus";
        // This list gathers rows from up to three queries, so one bill can appear several times.
        // That happens once per matching entry and also when both the header and the entry queries
        // match it. The duplicates are collapsed by id further down.
        List<DynamicObject> allDbTargetBills = new ArrayList<>(targetExDataList.size());
        // 非虚拟退款单，按表头及分录的源单内码查找
        List<DynamicObject> noVirtualRecBillList = targetExDataList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .filter(d -> !d.getBoolean("isvirtual") || !"cas_recbill".equals(d.getString("sourcebilltype")))
                .collect(Collectors.toList());
        if (!noVirtualRecBillList.isEmpty()) {
            // 源单内码集合
            Set<Long> noVirtualSourceIds = noVirtualRecBillList.stream()
                    .map(this::getSourceIds)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            // 关联sourcebillid，即关联表头的源单内码属性
            QFilter headFilter = new QFilter("sourcebillid", "in", noVirtualSourceIds);
            // The first query finds bills whose header `sourcebillid` is one of the collected
            // source ids.
            DynamicObjectCollection headDbTargetBills = QueryServiceHelper.query("cas_recbill",
                    dbSelectFields, headFilter.toArray());
            // The second query finds bills that reference the same sources on an entry.
            QFilter entryFilter = new QFilter("entry.e_sourcebillid", "in", noVirtualSourceIds);
            // 关联e_sourcebillid，即关联表体的源单内码属性
            DynamicObjectCollection entrySourceTargets = QueryServiceHelper.query("cas_recbill",
                    dbSelectFields, entryFilter.toArray());
            allDbTargetBills.addAll(headDbTargetBills);
            allDbTargetBills.addAll(entrySourceTargets);
        }
        // 虚拟退款单，按entry.e_sourcebillentryid查找
        List<DynamicObject> virtualRecBillList = targetExDataList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .filter(d -> d.getBoolean("isvirtual") && "cas_recbill".equals(d.getString("sourcebilltype")))
                .collect(Collectors.toList());
        if (!virtualRecBillList.isEmpty()) {
            // 源单分录内码
            Set<Long> sourceEntryIds = virtualRecBillList.stream().flatMap(v -> getSourceIds(v).stream())
                    .collect(Collectors.toSet());
            QFilter sourceEntryFilter = new QFilter("entry.e_sourcebillentryid", "in", sourceEntryIds);
            // 查询关联这些源单分录的收款单
            DynamicObjectCollection virtualSourceTargets = QueryServiceHelper.query("cas_recbill",
                    dbSelectFields, sourceEntryFilter.toArray());
            allDbTargetBills.addAll(virtualSourceTargets);
        }

        // The batch being validated is also searched for siblings, because its bills may not yet
        // be stored.
        List<DynamicObject> recBillList = targetExDataList.stream()
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        Map<Long, Set<DynamicObject>> otherTargetBillMap = new HashMap<>(targetExDataList.size());
        // 对每个目标单进行处理
        for (DynamicObject thisRecBill : recBillList) {
            // The link type is chosen per bill: entry ids for a virtual receipt-sourced bill,
            // header or entry bill ids for any other bill.
            Set<Long> sourceIds = getSourceIds(thisRecBill);
            String sourceBillType = thisRecBill.getString("sourcebilltype");
            // 同源单类型 + 非当前单 + 满足目标单据过滤条件
            Predicate<DynamicObject> sameSourceFilter = t ->
                    t.getString("sourcebilltype").equals(sourceBillType)
                            && t.getLong("id") != thisRecBill.getLong("id") && targetCondition(t);
            // 虚拟退款单：通过源单分录内码关联
            // 其他收款单：通过表头或分录的源单内码关联
            Predicate<DynamicObject> sourceIdFilter = t -> {
                if (thisRecBill.getBoolean("isvirtual") && "cas_recbill".equals(sourceBillType)) {
                    // A stored row counts as linked when its entry's source entry id is one of
                    // this bill's source entry ids.
                    return sourceIds.contains(t.getLong("entry.e_sourcebillentryid"));
                } else {
                    // For other bills, a match on either the header or the entry source bill id is
                    // enough.
                    return sourceIds.contains(t.getLong("sourcebillid")) || sourceIds.contains(t.getLong("entry.e_sourcebillid"));
                }
            };
            // 1. 从DB中筛选出符合条件的单据，处理重复数据
            Map<Long, DynamicObject> dbOtherTargetMap = allDbTargetBills.stream()
                    .filter(sameSourceFilter.and(sourceIdFilter))
                    .collect(Collectors.toMap(t -> t.getLong("id"), t -> t, (t1, t2) -> t1));
            // The `toMap` merge keeps the first row seen for each id, so each stored bill appears
            // once.
            Set<DynamicObject> otherRecBills = new HashSet<>(dbOtherTargetMap.values());
            // 2. 本批次中与当前目标单同源的目标单据：过滤掉DB中的同id单据后加入
            Set<DynamicObject> sameBatchTargetBills = recBillList.stream()
                    .filter(t -> t.getString("sourcebilltype").equals(sourceBillType)
                            && t.getLong("id") != thisRecBill.getLong("id")
                            && CollectionUtils.containsAny(sourceIds, getSourceIds(t))).collect(Collectors.toSet());
            // Batch siblings are matched on shared source ids and the same source type only;
            // `targetCondition` is not applied to them. Any stored row with the same id is removed
            // first, so the set holds the in-memory bill and not both copies.
            for (DynamicObject sameBatchRecBill : sameBatchTargetBills) {
                otherRecBills.removeIf(t -> t.getLong("id") == sameBatchRecBill.getLong("id"));
                otherRecBills.add(sameBatchRecBill);
            }
            // The result maps each batch bill's id to the other targets that draw on the same
            // sources.
            otherTargetBillMap.put(thisRecBill.getLong("id"), otherRecBills);
        }
        return otherTargetBillMap;
    }

    public Set<Long> getSourceIds(DynamicObject tarBill) {
        String sourcebilltype = tarBill.getString("sourcebilltype");
        // 虚拟退款单
        if ("cas_recbill".equals(sourcebilltype) && tarBill.getBoolean("isvirtual")) {
            return tarBill.getDynamicObjectCollection("entry").stream().map(e -> e.getLong("e_sourcebillentryid"))
                    .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        }
        Set<Long> sourceIds = new HashSet<>(10);
        // 有hotedrecvid且无hotaccount时，以hotedrecvid作为源单内码
        if (EmptyUtil.isNoEmpty(tarBill.getLong("hotedrecvid")) && EmptyUtil.isEmpty(tarBill.getString("hotaccount"))) {
            sourceIds.add(tarBill.getLong("hotedrecvid"));
            return sourceIds;
        }
        // Otherwise the header `sourcebillid` is combined with each non-empty entry
        // `e_sourcebillid`. For example, header 9 with entries 9 and 12 gives {9, 12}.
        long sourcebillid = tarBill.getLong("sourcebillid");
        if (EmptyUtil.isNoEmpty(sourcebillid)) {
            sourceIds.add(sourcebillid);
        }
        // 汇总分录的源单内码
        DynamicObjectCollection entryList = tarBill.getDynamicObjectCollection("entry");
        Set<Long> entrySourceIds = entryList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getLong("e_sourcebillid")))
                .map(e -> e.getLong("e_sourcebillid")).collect(Collectors.toSet());
        sourceIds.addAll(entrySourceIds);
        return sourceIds;
    }
}
