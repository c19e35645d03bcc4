package br.com.zenneren.car;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/** Converte um horário ISO-8601 com offset informado pelo servidor em milissegundos. */
final class ServerTime {

    private ServerTime() {
    }

    /**
     * The text must carry an offset. Input without one throws an unchecked DateTimeParseException.
     */
    static long millis(String isoOffsetDateTime) {
        return OffsetDateTime.parse(isoOffsetDateTime, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                .toInstant()
                .toEpochMilli();
    }
}
