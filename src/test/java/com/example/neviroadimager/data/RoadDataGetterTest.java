/*
 * Runs RoadDataGetter for one coordinate under Robolectric and checks the road, part and distance
 * that it hands to its after-function. A point beside a road gives that road's address, the same
 * address comes back while Host.firstRoadService is down, and a point with no road near gives
 * three zeros.
 */
package com.example.neviroadimager.data;

import static org.junit.Assert.assertArrayEquals;

import com.example.neviroadimager.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoadDataGetterTest {
    private int[] address;

    @Before
    public void startStandIns() throws Exception {
        Host.startStandIns();
    }

    private int[] lookUp(String latitude, String longitude) throws InterruptedException {
        // Reset so that Host.until waits for this lookup's callback; the callback always stores a
        // new array, so every answer, even all zeros, ends the wait.
        address = null;
        RoadDataGetter roadDataGetter = new RoadDataGetter();
        roadDataGetter.setAfterFunction((road, part, distance) -> address = new int[]{road, part, distance});
        roadDataGetter.latitude = latitude;
        roadDataGetter.longitude = longitude;
        roadDataGetter.accuracy = "20.0";
        roadDataGetter.execute();
        Host.until(() -> address != null);
        return address;
    }

    @Test
    public void pointNearARoadGivesItsAddress() throws Exception {
        // 0.1 m from road 9 part 217, 1145 m from the part's first point (stubs/roads.txt)
        assertArrayEquals(new int[]{9, 217, 1145}, lookUp("62.2425", "25.745"));
    }

    @Test
    public void secondServiceAnswersWhenTheFirstFails() throws Exception {
        Host.whileDown(Host.firstRoadService, () ->
                assertArrayEquals(new int[]{9, 217, 1145}, lookUp("62.2425", "25.745")));
    }

    @Test
    public void noRoadNearGivesZeros() throws Exception {
        assertArrayEquals(new int[]{0, 0, 0}, lookUp("61.0", "25.0"));
    }
}
