/*
 * Renders a commission description as text from a Velocity template file. generate puts the
 * commission, helpers and a number format into a context, then addUnits adds the per-denomination
 * fixed values split into coins and notes. It evaluates the template from disk and returns the
 * trimmed output. Any read or evaluation failure becomes a CommissionRenderException.
 */
package ru.torteza.app.html.connector.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionUnit;
import ru.torteza.system.util.PathUtils;

public class CommissionRender {

	/**
	 * Template paths are resolved under the application home directory each time the class is
	 * loaded.
	 */
	public static final String COMMON = PathUtils.getAppHome() + "/resources/comm/common.vm";

	public static final String SIMPLE = PathUtils.getAppHome() + "/resources/comm/simple.vm";

	/**
	 * A null commission fails fast with a NullPointerException, before any template is read.
	 */
	public static String generate(String templateName, Commission commission) throws CommissionRenderException {
		if (commission == null) {
			throw new NullPointerException("Commission");
		}
		VelocityContext context = new VelocityContext();
		context.put("c", commission);
		context.put("ST", "");
		context.put("SU", new StringUtils());
		context.put("DF", createFormat());
		addUnits(context, commission);
		StringWriter sw = new StringWriter();
		// The template is read fresh from the file system on every call and decoded as UTF-8.
		try (InputStream is = new FileInputStream(templateName)) {
			Velocity.evaluate(context, sw, "", new InputStreamReader(is, "UTF-8"));
			// trim removes the whitespace that template directives leave at the start and end.
			return sw.toString().trim();
		} catch (Exception ex) {
			// Any exception, including a missing file or a template syntax error, is wrapped with
			// its original cause.
			throw new CommissionRenderException(ex);
		}
	}

	/**
	 * Up to two decimals, none forced, dot separator, no grouping: 1234.5 gives "1234.5", 10.0
	 * gives "10", and 0.125 gives "0.12" under DecimalFormat's default half-even rounding.
	 */
	private static DecimalFormat createFormat() {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(0);
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		df.setGroupingUsed(false);
		return df;
	}

	/**
	 * Builds an id-to-CashUnit map from coin units first and cash units second, so a cash unit
	 * replaces a coin unit that has the same id.
	 */
	private static void addUnits(VelocityContext context, Commission commission) {
		if (commission.getUnits() != null && commission.getUnits().size() > 0) {
			Map<Integer, CashUnit> unitsList = new HashMap<>();
			for (CashUnit cu : CashFactory.getDefaultInstance().getCoinUnits()) {
				unitsList.put(cu.getId(), cu);
			}
			for (CashUnit cu : CashFactory.getDefaultInstance().getCashUnits()) {
				unitsList.put(cu.getId(), cu);
			}
			TreeMap<Sum, Sum> coins = new TreeMap<Sum, Sum>();
			TreeMap<Sum, Sum> notes = new TreeMap<Sum, Sum>();
			for (CommissionUnit unit : commission.getUnits()) {
				// Fixed values below 1e-8, which covers zero and negative values, are skipped.
				if (unit.getFixedValue().getSum() < 1e-8) {
					continue;
				}
				CashUnit cu = unitsList.get(unit.getCashUnit());
				// тип 4 - монеты, тип 3 - купюры
				if (cu != null && cu.getType() == 4) {
					coins.put(cu.getNominal(), unit.getFixedValue());
				} else if (cu != null && cu.getType() == 3) {
					notes.put(cu.getNominal(), unit.getFixedValue());
				}
			}
			// The key is set only when the map is non-empty, so the template sees coins or notes
			// as undefined when no unit qualifies.
			if (coins.size() > 0) {
				context.put("coins", coins);
			}
			if (notes.size() > 0) {
				context.put("notes", notes);
			}
		}
	}
}
