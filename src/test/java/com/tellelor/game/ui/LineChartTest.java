package com.tellelor.game.ui;

import static com.tellelor.game.RunningClient.onRender;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.RunningClient;

import org.junit.jupiter.api.Test;

/**
 * Runs in the client, whose skin the chart's point labels need.
 */
class LineChartTest {

    @Test
    void thePointsSpanTheValueRange() throws Exception {
        RunningClient.start();
        onRender(() -> {
            LineChart chart = new LineChart();
            chart.setSize(200, 100);
            LineChart.Line line = new LineChart.Line(new float[] {3, 9, 6}, Color.WHITE, App.getDrawable("circle26"), 10);
            chart.addLine(line);
            chart.validate();
            // Without a range set, the lowest point is at the bottom and the highest at the top.
            assertEquals(0, line.points.get(0).shape.getY(Align.center));
            assertEquals(100, line.points.get(1).shape.getY(Align.center));
            assertEquals(50, line.points.get(2).shape.getY(Align.center));
            assertEquals(200, line.points.get(1).shape.getX(Align.center) * 2);

            chart.setValueRange(0, 12);
            chart.validate();
            assertEquals(75, line.points.get(1).shape.getY(Align.center));
            return null;
        });
    }
}
