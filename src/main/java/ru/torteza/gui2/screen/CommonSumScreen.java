package ru.torteza.gui2.screen;

import i18n.B;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.service.comission.SumResult;

/**
 * Экран внесения денег: показывает внесенную сумму, сумму к зачислению, требуемую сумму,
 * пределы и комиссию; кнопка "Next" доступна, когда можно платить, "Prev"/"Exit" - когда можно
 * вернуть деньги, "Cbc" - когда разрешена карта.
 */
public class CommonSumScreen extends CommonDynamicScreen {

	private final boolean showCommission;

	public CommonSumScreen(String type, String decor, boolean showCommission) {
		super(type, decor);
		this.showCommission = showCommission;
	}

	public void updateSums(Sum inserted, Sum operationSum, Sum required, Sum minSum, Sum maxSum, SumResult sumResult,
			Sum commission, boolean canPay, boolean canReturn, boolean allowCbc) {
		// Insertion order is kept, so captions show in this order. The commission row is left out
		// entirely unless showCommission is set.
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		put(data, "inserted", inserted);
		put(data, "operation", operationSum);
		put(data, "required", required);
		put(data, "min", minSum);
		put(data, "max", maxSum);
		if (showCommission) {
			put(data, "commission", commission);
		}
		updateData(data);
		setButtonEnabled(ActionType.NEXT, canPay);
		setButtonEnabled(ActionType.PREV, canReturn);
		// Prev and Exit both hand money back, so both follow canReturn.
		setButtonEnabled(ActionType.EXIT, canReturn);
		setButtonEnabled(ActionType.CBC, allowCbc);
	}

	private void put(Map<String, Object> data, String key, Sum sum) {
		// Keys are localized captions with any trailing colon removed. If two sums share a
		// caption, only the later one is kept.
		String caption = org.apache.commons.lang3.StringUtils.removeEnd(B.get("Screen.sum." + key, getLocale(), key), ":");
		data.put(caption, sum);
	}
}
