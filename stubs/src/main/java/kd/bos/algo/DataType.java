// Stand-in for the host platform (kd.bos): column types of a DataSet.
package kd.bos.algo;

public class DataType {
    public static final DataType IntegerType = new DataType("INTEGER");
    public static final DataType LongType = new DataType("BIGINT");
    public static final DataType StringType = new DataType("VARCHAR");
    public static final DataType BigDecimalType = new DataType("DECIMAL(38,10)");
    public static final DataType DateType = new DataType("TIMESTAMP");
    public static final DataType BooleanType = new DataType("BOOLEAN");

    private final String sqlType;

    private DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    /** The H2 column type the stand-in stores this type as. */
    public String sqlType() {
        return sqlType;
    }
}
