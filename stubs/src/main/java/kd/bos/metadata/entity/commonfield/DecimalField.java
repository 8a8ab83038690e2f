// Stand-in for the host platform: a decimal field of a business entity.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class DecimalField extends Field<BigDecimal> {
	public DecimalField(String key, String name) {
		super(key, name, "decimal");
	}
}
