/*
 * Checks that CsvBuilder quotes each field, doubles inner quotes and writes null and empty fields
 * as a quoted pad.
 */
package com.rl.alfresco.qms.repo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CsvBuilderTest {

    @Test
    void exportRowsAreSeparatedQuotedAndPadded() {
        CsvBuilder cb = new CsvBuilder("\n", ";", "\"", " ");
        cb.addFields("Level 1", "say \"hi\"", null).addEmptyFields(2).newLine();
        cb.addField("next").addEmptyFields(0).newLine();

        // The one null field and the two empty fields give three quoted spaces; zero empty fields
        // adds none.
        assertEquals("\"Level 1\";\"say \"\"hi\"\"\";\" \";\" \";\" \"\n\"next\"\n", cb.getCsvString());
    }
}
