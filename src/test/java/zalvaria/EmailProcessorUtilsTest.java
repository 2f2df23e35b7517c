package zalvaria;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import config.EmailRatePlanSettingsDTO;

class EmailProcessorUtilsTest {

    @Test
    void readsRatePlanSettingsWithOnboardingEntries() throws Exception {
        MailTestSupport.execute("DELETE FROM vbEmailRatePlanSettings");
        MailTestSupport.execute("INSERT INTO vbEmailRatePlanSettings (erpsAuthEmail, erpsTerRatePlanFormatId, erpsOrgServicePos,"
                + " erpsOnboardingConfig, erpsTerLastMailReadTime) VALUES (?, ?, ?, ?, ?)",
                "rates@mail.example", 9000000000L, 4, "1|20|A||2|30|B", 1700000000000L);

        EmailRatePlanSettingsDTO settings = EmailProcessorUtils.getEmailRatePlanSettings();

        assertEquals("rates@mail.example", settings.getAuthEmail());
        assertEquals(9000000000L, settings.getTerRatePlanFormatId());
        assertEquals(4, settings.getOrgServicePos());
        assertArrayEquals(new int[]{1, 2}, settings.getCurrencyIDs());
        assertArrayEquals(new long[]{20, 30}, settings.getServiceIDs());
        assertArrayEquals(new String[]{"A", "B"}, settings.getNopIDs());
        assertEquals(1700000000000L, settings.getTerLastMailReadTime());
    }
}
