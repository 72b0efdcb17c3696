/*
 * Callback through which an implementer receives a CellData estimate.
 */
package com.pririria.cell;

public interface EstimateListener {
    void onEstimate(CellData cellData);
}
