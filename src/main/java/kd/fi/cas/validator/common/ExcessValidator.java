/*
 * Checks that each target bill, summed with the other targets sharing its source, does not exceed
 * the summed amount of its source bills, and that every source is in its currency. validate keeps
 * the data entities passing targetCondition and checkOtherCondition, asks the subclass for the
 * other-target map, groups by sourcebilltype, loads each group's sources in one query through
 * getSourceBillMap, then gives each target a currency message or an amount message, never both.
 * Subclasses supply the amount key, both messages, the source ids and the other-target map.
 */
package kd.fi.cas.validator.common;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.info.ExcessValidInfo;
import kd.fi.cas.util.EmptyUtil;

/**
 * 超额校验：目标单据（及同源的其他目标单据）的金额之和不能超过源单金额，币别须与源单一致
 */
public abstract class ExcessValidator extends AbstractValidator {

    /**
     * 目标单据及源单的金额字段
     */
    public abstract String getAmtKey();

    /**
     * formatMsg can fill a pattern for this from four %s in order: target bill numbers, target
     * sum, source bill numbers, source sum.
     */
    public abstract String getAmtValidMsg(Set<DynamicObject> sourceBills, Set<DynamicObject> allTargetBills, BigDecimal sourceAmtSum, BigDecimal targetAmtSum);

    public abstract String getCurrencyValidMsg(Set<DynamicObject> sourceBills, DynamicObject targetBill);

    /**
     * 目标单据内码 -> 与其同源的其他目标单据
     */
    public abstract Map<Long, Set<DynamicObject>> getOtherTargetBillMap(List<ExtendedDataEntity> targetExDataList);

    /**
     * Called twice per target, once to gather ids for the query and once to match query rows back,
     * so it must return the same non-null set both times.
     */
    public abstract Set<Long> getSourceIds(DynamicObject tarBill);

    @Override
    public Set<String> preparePropertys() {
        // billno is needed because messages name target and source bills by it.
        Set<String> propertys = super.preparePropertys();
        propertys.add("billno");
        return propertys;
    }

    public boolean checkOtherCondition(DynamicObject targetBill) {
        return true;
    }

    public boolean targetCondition(DynamicObject targetBill) {
        return true;
    }

    /**
     * 获取目标单据与源单的关系：目标单据内码 -> 源单
     */
    public Map<Long, Set<DynamicObject>> getSourceBillMap(List<ExtendedDataEntity> exTargetDataList, ExcessValidInfo sourceInfo, String sourceBillType) {
        Set<Long> sourceIds = exTargetDataList.stream().map(d -> getSourceIds(d.getDataEntity()))
                .flatMap(Collection::stream).collect(Collectors.toSet());
        // The amount column is aliased to getAmtKey so sumAmt reads sources and targets by one
        // key; validate also passes getAmtKey as the field, so a key of actrecamt gives "actrecamt
        // as actrecamt".
        DynamicObjectCollection sourceBills = QueryServiceHelper.query(sourceInfo.getEntityName(),
                "id,billno,currency.id," + sourceInfo.getAmtField() + " as " + getAmtKey(),
                new QFilter("id", "in", sourceIds).toArray());
        Map<Long, Set<DynamicObject>> sourceBillMap = new HashMap<>(exTargetDataList.size());
        for (ExtendedDataEntity exTargetData : exTargetDataList) {
            Set<Long> targetSourceIds = getSourceIds(exTargetData.getDataEntity());
            // Each target keeps only the queried sources whose id it listed; a listed id the query
            // did not return simply drops out.
            sourceBillMap.put(exTargetData.getDataEntity().getLong("id"), sourceBills.stream()
                    .filter(s -> targetSourceIds.contains(s.getLong("id"))).collect(Collectors.toSet()));
        }
        return sourceBillMap;
    }

    public String formatMsg(Set<DynamicObject> sourceBills, Set<DynamicObject> allTargetBills, BigDecimal sourceAmtSum, BigDecimal targetAmtSum, String msg) {
        // Joined with the full-width comma, the separator the receipt test's pattern expects.
        String targetBillNos = allTargetBills.stream().map(d -> d.getString("billno")).collect(Collectors.joining("，"));
        String sourceBillNos = sourceBills.stream().map(d -> d.getString("billno")).collect(Collectors.joining("，"));
        return String.format(msg, targetBillNos, targetAmtSum.toPlainString(), sourceBillNos, sourceAmtSum.toPlainString());
    }

    @Override
    public void validate() {
        List<ExtendedDataEntity> targets = Arrays.stream(getDataEntities())
                .filter(d -> targetCondition(d.getDataEntity()) && checkOtherCondition(d.getDataEntity()))
                .collect(Collectors.toList());
        // Built from every filtered target, including those without a source type, which are never
        // checked themselves.
        Map<Long, Set<DynamicObject>> otherTargetBillMap = getOtherTargetBillMap(targets);
        // 按源单类型分组，无源单类型的不校验
        Map<String, List<ExtendedDataEntity>> sourceTypeTargets = targets.stream()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getString("sourcebilltype")))
                .collect(Collectors.groupingBy(d -> d.getDataEntity().getString("sourcebilltype")));
        sourceTypeTargets.forEach((sourceBillType, typeTargets) -> {
            Map<Long, Set<DynamicObject>> sourceBillMap = getSourceBillMap(typeTargets, new ExcessValidInfo(sourceBillType, getAmtKey()), sourceBillType);
            for (ExtendedDataEntity target : typeTargets) {
                DynamicObject targetBill = target.getDataEntity();
                Set<DynamicObject> sourceBills = sourceBillMap.get(targetBill.getLong("id"));
                // A target none of whose sources came back from the query is skipped without a
                // message.
                if (EmptyUtil.isEmpty(sourceBills)) {
                    continue;
                }
                // 币别不一致时只提示币别
                long currencyId = targetBill.getDynamicObject("currency").getLong("id");
                // One source in another currency is enough to report the currency and skip the
                // amount rule.
                if (sourceBills.stream().anyMatch(s -> s.getLong("currency.id") != currencyId)) {
                    addErrorMessage(target, getCurrencyValidMsg(sourceBills, targetBill));
                    continue;
                }
                // Copied so adding this target never changes the subclass's set; getOrDefault
                // covers targets with no siblings.
                Set<DynamicObject> allTargetBills = new HashSet<>(otherTargetBillMap.getOrDefault(targetBill.getLong("id"), new HashSet<>()));
                allTargetBills.add(targetBill);
                BigDecimal sourceAmtSum = sumAmt(sourceBills);
                BigDecimal targetAmtSum = sumAmt(allTargetBills);
                // Only strictly greater fails: 600 and 400 against 1000 pass, while 600 and 500
                // give 1100 and each target checked this way gets its own message.
                if (targetAmtSum.compareTo(sourceAmtSum) > 0) {
                    addErrorMessage(target, getAmtValidMsg(sourceBills, allTargetBills, sourceAmtSum, targetAmtSum));
                }
            }
        });
    }

    private BigDecimal sumAmt(Set<DynamicObject> bills) {
        // An empty set sums to zero.
        return bills.stream().map(d -> d.getBigDecimal(getAmtKey())).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
