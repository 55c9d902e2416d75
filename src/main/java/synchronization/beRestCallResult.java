/*
 * Holds the outcome of a REST call as an error code plus the response text, which defaults to an
 * empty string. enumErrorCode converts between the codes and their integer form, and values with
 * no matching constant map to UNDEFINED.
 */
package synchronization;

public class beRestCallResult
{
    /**
     * Leaves ErrorCode null; Result keeps its empty default.
     */
    public beRestCallResult()
    {
    }

    /**
     * A result built from text alone counts as OK.
     */
    public beRestCallResult(String _result)
    {
        this.ErrorCode = enumErrorCode.OK;
        this.Result = _result;
    }

    public beRestCallResult(enumErrorCode _errorCode, String _result)
    {
        this.ErrorCode = _errorCode;
        this.Result = _result;
    }

    public enumErrorCode ErrorCode;

    public enum enumErrorCode
    {
        OK(0),
        CONNECTION_ERROR(1),
        CONNECTION_DISABLED(2),
        REQUEST_EXCEPTION(3),
        RESPONSE_INVALID(4),
        SERVERMESSAGE(5),
        UNDEFINED(10),
        LIMITREQUEST(1011);

        private int value = 0;

        private enumErrorCode(int value)
        {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * For example, 1011 returns LIMITREQUEST, while 6 and 10 both reach the final return and
         * give UNDEFINED.
         */
        public static enumErrorCode fromInteger(int value)
        {
            switch(value)
            {
                case 0:
                    return enumErrorCode.OK;
                case 1:
                    return enumErrorCode.CONNECTION_ERROR;
                case 2:
                    return enumErrorCode.CONNECTION_DISABLED;
                case 3:
                    return enumErrorCode.REQUEST_EXCEPTION;
                case 4:
                    return enumErrorCode.RESPONSE_INVALID;
                case 5:
                    return enumErrorCode.SERVERMESSAGE;
                case 1011:
                    return enumErrorCode.LIMITREQUEST;
            }
            return enumErrorCode.UNDEFINED;
        }
    }

    public String Result = "";
}
