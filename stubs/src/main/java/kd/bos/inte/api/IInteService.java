// Stand-in for the platform's internationalisation service: a user's date and currency formats.
package kd.bos.inte.api;

import java.util.Map;

public interface IInteService {
    String getDateFormat(long userId);

    Map<String, String> getCurrencyFormat(long userId);
}
