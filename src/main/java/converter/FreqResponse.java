package converter;

public final class FreqResponse {
    public double seriesLoss;
    public double gain;
    public double primaryInductance;
    public double dutyCycle;
    public double dutyLoss;

    FreqResponse(double seriesLoss, double gain, double primaryInductance, double dutyCycle, double dutyLoss) {
        this.seriesLoss = seriesLoss;
        this.gain = gain;
        this.primaryInductance = primaryInductance;
        this.dutyCycle = dutyCycle;
        this.dutyLoss = dutyLoss;
    }
}
