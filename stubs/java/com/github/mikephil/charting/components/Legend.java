// Stand-in for the chart library's Legend; this stand-in draws no legend, so it only keeps the
// setting.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
