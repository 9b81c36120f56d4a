package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.drarotro.easycapture.core.accounting.analyticalBreakdown.section.GroupSectionDetails;
import com.drarotro.easycapture.core.accounting.entries.AccountEntryLine;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.jongo.marshall.jackson.oid.MongoId;
import org.jongo.marshall.jackson.oid.MongoObjectId;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The analytic plans entry lines are ventilated on, and the rules of that ventilation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
@JsonSubTypes({@JsonSubTypes.Type(BuyerAnalyticalBreakdown.class)})
public abstract class AAnalyticalBreakdown {

	@MongoId
	@MongoObjectId
	private String id;
	private List<AnalyticalPlan> plans = new ArrayList<>();

	public AnalyticalPlan getPlan(String planCode) {
		return plans.stream().filter(p -> Objects.equals(p.getCode(), planCode)).findFirst().orElse(null);
	}

	/**
	 * Creates or completes the plan of the given code: name, class and mandatory flag are set (null name or class
	 * keep the old ones); the group, sections and grid replace those of the same code. Nothing happens without a
	 * plan code.
	 */
	public void addPart(String ventilationClass, String planName, String planCode, boolean mandatory,
			GroupSectionDetails group, Section[] sections, AVentilateGrid grid) {
		if (planCode == null) {
			return;
		}
		AnalyticalPlan plan = getPlan(planCode);
		if (plan == null) {
			plan = new AnalyticalPlan();
			plan.setCode(planCode);
			plans.add(plan);
		}
		if (planName != null) {
			plan.setName(planName);
		}
		if (ventilationClass != null) {
			plan.setVentilationClass(ventilationClass);
		}
		plan.setMandatory(mandatory);
		if (group != null) {
			put(plan.getGroupSectionDetails(), group, GroupSectionDetails::getCode);
		}
		if (sections != null) {
			for (Section section : sections) {
				put(plan.getSections(), section, Section::getCode);
			}
		}
		if (grid != null) {
			grid.setPlanCode(planCode);
			put(plan.getVentilateGrids(), grid, AVentilateGrid::getCode);
		}
	}

	private static <T> void put(List<T> list, T item, Function<T, String> code) {
		list.removeIf(e -> Objects.equals(code.apply(e), code.apply(item)));
		list.add(item);
	}

	/** Replaces the line's ventilations on the grid's plan by the grid's split of the line amount. */
	public void ventilate(AccountEntryLine line, AVentilateGrid grid, int decimals) {
		AnalyticalPlan plan = getPlan(grid.getPlanCode());
		line.getVentilations().removeIf(v -> Objects.equals(v.getPlanCode(), grid.getPlanCode()));
		for (AnalyticalVentilation ventilation : grid.ventilate(line.getAmount(), decimals)) {
			if (plan != null) {
				ventilation.setPlanName(plan.getName());
				Section section = plan.getSection(ventilation.getSectionCode());
				ventilation.setSectionName(section == null ? null : section.getName());
			}
			line.getVentilations().add(ventilation);
		}
	}

	/** Ventilates the line with the first grid of each plan covering its account that the line is not ventilated on yet. */
	public void autoApply(AccountEntryLine line, int decimals) {
		for (AnalyticalPlan plan : plans) {
			if (plan.appliesTo(line.getAccountNumber()) && !plan.getVentilateGrids().isEmpty()
					&& line.getVentilations().stream().noneMatch(v -> Objects.equals(v.getPlanCode(), plan.getCode()))) {
				ventilate(line, plan.getVentilateGrids().get(0), decimals);
			}
		}
	}

	/**
	 * A line is valid when, on every plan that is mandatory for its account or that it is ventilated on, its
	 * ventilations add up to the line amount (at the given decimals) and name sections of that plan.
	 */
	public boolean isLineValid(AccountEntryLine line, int decimals) {
		for (AnalyticalPlan plan : plans) {
			List<AnalyticalVentilation> own = line.getVentilations().stream()
					.filter(v -> Objects.equals(v.getPlanCode(), plan.getCode())).collect(Collectors.toList());
			if (own.isEmpty() && !(plan.isMandatory() && plan.appliesTo(line.getAccountNumber()))) {
				continue;
			}
			BigDecimal sum = own.stream().map(v -> BigDecimal.valueOf(v.getAmount())).reduce(BigDecimal.ZERO, BigDecimal::add);
			if (sum.setScale(decimals, RoundingMode.HALF_UP).compareTo(BigDecimal.valueOf(line.getAmount()).setScale(decimals, RoundingMode.HALF_UP)) != 0) {
				return false;
			}
			if (!plan.getSections().isEmpty() && own.stream().anyMatch(v -> plan.getSection(v.getSectionCode()) == null)) {
				return false;
			}
		}
		return true;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<AnalyticalPlan> getPlans() {
		return plans;
	}

	public void setPlans(List<AnalyticalPlan> plans) {
		this.plans = plans == null ? new ArrayList<>() : plans;
	}
}
