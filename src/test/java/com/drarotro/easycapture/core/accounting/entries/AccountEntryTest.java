/*
 * Builds a purchase invoice entry: supplier 401 credit 120, expense 607 debit 100, VAT 44566 debit
 * 20, dated inside its period. It checks validity: balance at two decimals, an account on every
 * line, a date in the period, and full ventilation over known sections when a breakdown plan is
 * mandatory. It also covers dropping empty lines, checksum change detection, deep copies and
 * taking the VAT account from a template part.
 */
package com.drarotro.easycapture.core.accounting.entries;

import static com.drarotro.easycapture.core.accounting.entries.AccountEntryLine.LINE_TYPE.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.accounting.accountingEnvironment.FinancialPeriod;
import com.drarotro.easycapture.core.accounting.accountingEnvironment.Ledger;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.AVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.BuyerAnalyticalBreakdown;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.PercentVentilateGrid;
import com.drarotro.easycapture.core.accounting.analyticalBreakdown.Section;
import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;

import org.junit.Test;

import java.util.Date;
import java.util.List;

public class AccountEntryTest {

	private static AccountEntryLine line(AccountEntryLine.LINE_TYPE type, String account, double debit, double credit) {
		AccountEntryLine l = new AccountEntryLine();
		l.setType(type);
		l.setAccountNumber(account);
		l.setDebit(debit);
		l.setCredit(credit);
		return l;
	}

	private static AccountEntry invoice() {
		AccountEntry e = new AccountEntry();
		// The period runs from 1000 to 9000 ms; the entry date 5000 lies inside, and a later case
		// moves it to 9001, just past the end.
		e.setFinancialPeriod(new FinancialPeriod(new Date(1000), new Date(9000)));
		e.setLedger(new Ledger("Purchases", "HA", null));
		e.setEntryDate(new Date(5000));
		e.getLines().addAll(List.of(line(THIRDPART, "401", 0, 120),
				line(GENERAL, "607", 100, 0), line(VAT, "44566", 20, 0)));
		return e;
	}

	@Test
	public void validEntryIsBalancedWithAccountsLedgerAndPeriod() {
		GeneralAccountingConfiguration conf = new GeneralAccountingConfiguration();
		assertTrue(invoice().isValid(conf, null));
		AccountEntry e = invoice();
		e.getLines().get(1).setDebit(100.01);
		assertFalse("unbalanced", e.isValid(conf, null));
		e = new AccountEntry();
		e.getLines().addAll(List.of(line(GENERAL, "607", 0.1, 0),
				line(GENERAL, "607", 0.2, 0), line(THIRDPART, "401", 0, 0.3)));
		// In double arithmetic 0.1 + 0.2 is 0.30000000000000004, so an exact comparison with 0.3
		// would fail; compared at 2 decimals the sides are equal.
		assertTrue("float sums compared at 2 decimals", e.isBalanced(2));
		e = invoice();
		e.getLines().get(2).setAccountNumber(" ");
		assertFalse("line without account", e.isValid(conf, null));
		e = invoice();
		e.setEntryDate(new Date(9001));
		assertFalse("date out of period", e.isValid(conf, null));
	}

	@Test
	public void mandatoryPlanRequiresFullVentilationOfItsClass() {
		AVentilateGrid grid = new PercentVentilateGrid();
		grid.setCode("G");
		grid.setShares(List.of(new AVentilateGrid.Share("S1", 40), new AVentilateGrid.Share("S2", 60)));
		BuyerAnalyticalBreakdown breakdown = new BuyerAnalyticalBreakdown("b");
		// Plan P, flagged true, applies to class 6 with sections S1 and S2 and a 40/60 default
		// grid.
		breakdown.addPart("6", "Centres", "P", true, null, new Section[] {new Section("S1", "One"), new Section("S2", "Two")}, grid);
		AccountEntry e = invoice();
		// No line is ventilated yet, so the 607 line breaks the mandatory plan.
		assertFalse(e.isValid(null, breakdown));
		// autoApply ventilates by the plan class: the 607 line gets its 100 split 40 and 60 over
		// S1 and S2, while the 401 line gets nothing.
		e.getLines().forEach(l -> breakdown.autoApply(l, 2));
		assertTrue("only the class-6 line is ventilated", e.getLines().get(0).getVentilations().isEmpty());
		assertEquals("Two", e.getLines().get(1).getVentilations().get(1).getSectionName());
		assertTrue(e.isValid(null, breakdown));
		// 59 brings the ventilated total to 99 against a debit of 100.
		e.getLines().get(1).getVentilations().get(1).setAmount(59);
		assertFalse("ventilation short of the amount", e.isValid(null, breakdown));
		e.getLines().get(1).getVentilations().get(1).setAmount(60);
		e.getLines().get(1).getVentilations().get(1).setSectionCode("S9");
		assertFalse("unknown section", e.isValid(null, breakdown));
	}

	@Test
	public void checksumCopyCleaningAndVatAccount() {
		AccountEntry e = invoice();
		// A line with no type, account or amount is what cleanEntries removes, leaving the three
		// real lines.
		e.getLines().add(line(null, null, 0, 0));
		e.cleanEntries();
		assertEquals(3, e.getLines().size());
		assertTrue("no checksum yet", e.hasChecksumModification());
		// Once the computed checksum is stored, the entry reads as unmodified until a line
		// changes.
		e.setChecksum(e.computeChecksum());
		assertFalse(e.hasChecksumModification());
		AccountEntry copy = new AccountEntry(e);
		assertFalse(copy.hasChecksumModification());
		copy.getLines().get(1).setLabel("changed");
		assertTrue(copy.hasChecksumModification());
		// Editing the copy's label leaves the original's checksum matching, so the copy holds its
		// own lines.
		assertFalse("the copy is deep", e.hasChecksumModification());
		TemplateAEPart part = new TemplateAEPart();
		part.setVatAccountNumber("44571");
		// Only the VAT line, index 2, takes the template's VAT account; the 607 general line keeps
		// its own.
		e.setVatAccountFromTemplateAccountEntries(part);
		assertEquals("44571", e.getLines().get(2).getAccountNumber());
		assertEquals("607", e.getLines().get(1).getAccountNumber());
	}
}
