// Stand-in for the tax base module's AdvanceConfDto: the advanced fetch settings of a rule row
// (settings JSON, data type, VAT rate, currency conversion JSON).
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.math.BigDecimal;

/**
 * Only convertExrateJson can change after construction; it stays null until its setter runs.
 */
public class AdvanceConfDto {
    private final String advancedConfJson;
    private final String dataType;
    private final BigDecimal vatRate;
    private String convertExrateJson;

    public AdvanceConfDto(String advancedConfJson, String dataType, BigDecimal vatRate) {
        this.advancedConfJson = advancedConfJson;
        this.dataType = dataType;
        this.vatRate = vatRate;
    }

    public String getAdvancedConfJson() { return advancedConfJson; }

    public String getDataType() { return dataType; }

    public BigDecimal getVatRate() { return vatRate; }

    public String getConvertExrateJson() { return convertExrateJson; }

    public void setConvertExrateJson(String convertExrateJson) { this.convertExrateJson = convertExrateJson; }
}
