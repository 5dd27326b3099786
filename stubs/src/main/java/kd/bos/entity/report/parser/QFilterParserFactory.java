// Stand-in for the host platform (kd.bos): the parser of filter panel items for a compare type.
package kd.bos.entity.report.parser;

import kd.bos.orm.query.QFilter;

public class QFilterParserFactory {
    public static IParser createQFilterProcessor(String compareType) {
        return item -> new QFilter(item.getPropName(), compareType, item.getValue());
    }
}
