/**
 * Mutable holder for one SMS charge, filled by PaymentCodes.createPaymentInfo: keyword is the
 * destination, feeText the message, multiplier the code set number, count the fee divided by it,
 * and replyText the description. Gateway and destination are set only when the chosen destination
 * had an X prefix; otherwise they stay null.
 */
public final class PaymentInfo
{

  private int count;

  private String destination;

  private String feeText;

  private String gateway;

  private String keyword;

  private int multiplier;

  private String replyText;

  public final int getCount()
  {
    return count;
  }

  public final String getFeeText()
  {
    return feeText;
  }

  public final String getKeyword()
  {
    return keyword;
  }

  public final int getMultiplier()
  {
    return multiplier;
  }

  public final String getDestination()
  {
    return destination;
  }

  public final String getGateway()
  {
    return gateway;
  }

  public final String getReplyText()
  {
    return replyText;
  }

  /**
   * Despite its parameter name, this stores the gateway, which createPaymentInfo takes from the
   * first value that buildSendInfo returns.
   */
  public final void setGateway(String destination)
  {
    gateway = destination;
  }

  public final void setDestination(String destination)
  {
    this.destination = destination;
  }

  public final void setMultiplier(int multiplier)
  {
    this.multiplier = multiplier;
  }

  public final void setKeyword(String keyword)
  {
    this.keyword = keyword;
  }

  public final void setFeeText(String feeText)
  {
    this.feeText = feeText;
  }

  public final void setCount(int count)
  {
    this.count = count;
  }

  public final void setReplyText(String replyText)
  {
    this.replyText = replyText;
  }
}
