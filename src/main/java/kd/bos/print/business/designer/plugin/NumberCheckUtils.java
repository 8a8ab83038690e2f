/*
 * Checks template numbers: format rules, a reserved-prefix rule tied to the current developer, and
 * whether a number is already used in bos_print_meta. The validation methods return a pair of a
 * pass flag and a localized message, the message being empty on success.
 */
package kd.bos.print.business.designer.plugin;

import java.util.regex.Pattern;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 模板编码校验
 */
public class NumberCheckUtils {

	private static final String PROJECT_NAME = "bos-print-business";

	// 自开发环境（开发商为产品方自身）的模板编码前缀
	private static final String KD_PREFIX = "kdprint_";

	private static final int MAX_LENGTH = 50;

	private static final Pattern NUMBER_PATTERN = Pattern.compile("[A-Za-z0-9_]+");

	/**
	 * 编码规则：不为空，只含字母、数字、下划线，不超过50个字符
	 */
	public static Tuple<Boolean, String> validate(String number) {
		if (StringUtils.isBlank(number)) {
			return new Tuple<>(false, ResManager.loadKDString("模板编码不允许为空，请检查。", "NumberCheckUtils_0", PROJECT_NAME));
		}
		// Checked before length, so an over-long number with a bad character reports the character
		// error.
		if (!NUMBER_PATTERN.matcher(number).matches()) {
			return new Tuple<>(false, ResManager.loadKDString("模板编码只能由字母、数字和下划线组成。", "NumberCheckUtils_1", PROJECT_NAME));
		}
		// Example: 51 valid characters fail here; exactly 50 pass.
		if (number.length() > MAX_LENGTH) {
			return new Tuple<>(false, ResManager.loadKDString("模板编码长度不能超过50个字符。", "NumberCheckUtils_2", PROJECT_NAME));
		}
		return new Tuple<>(true, "");
	}

	/**
	 * 自开发环境下编码必须以 kdprint_ 开头，其他环境不允许使用该前缀
	 */
	public static Tuple<Boolean, String> validateIsv(String number) {
		// Null counts as having no prefix, so it fails only when isKingdeeISV is true.
		boolean withPrefix = number != null && number.startsWith(KD_PREFIX);
		if (isKingdeeISV()) {
			if (!withPrefix) {
				return new Tuple<>(false, ResManager.loadKDString("模板编码必须以“kdprint_”开头。", "NumberCheckUtils_4", PROJECT_NAME));
			}
		} else if (withPrefix) {
			return new Tuple<>(false, ResManager.loadKDString("模板编码不能以“kdprint_”开头。", "NumberCheckUtils_5", PROJECT_NAME));
		}
		return new Tuple<>(true, "");
	}

	/**
	 * 当前开发商是否为产品方自身（系统属性 kd.print.makerIsv）
	 */
	public static boolean isKingdeeISV() {
		String makerIsv = System.getProperty("kd.print.makerIsv");
		// False when the property is unset or blank, without calling ISVService.
		return StringUtils.isNotBlank(makerIsv) && makerIsv.equals(ISVService.getISVInfo().getId());
	}

	/**
	 * 是否已有该编码的打印模板
	 */
	public static boolean isNumberExist(String number) {
		// Exact match on number.
		return QueryServiceHelper.exists("bos_print_meta", new QFilter[]{new QFilter("number", "=", number)});
	}
}
